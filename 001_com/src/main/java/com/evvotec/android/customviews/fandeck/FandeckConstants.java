/*
 * Shared, mutable state for one fandeck screen. FandeckView creates one instance and writes the
 * strip and image sizes, the layer views, the activity, the reversed stripe list and the stripe
 * count into it. Until then the fields hold the defaults below. The remaining flags and tuning
 * values are read by other code.
 */
package com.evvotec.android.customviews.fandeck;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.evvotec.android.customviews.color.MyOwnColorView;
import com.evvotec.android.screens.fandeck.bean.StripeDetails;

import java.util.ArrayList;

public class FandeckConstants
{
	public RelativeLayout				_relativeLayout							= null;
	public Activity 					_activity								= null;	
	public FandeckStripeView			firstStrip								= null;
	public FandeckStripeView			lastStrip								= null;
	public int 							firstStripNumber						= 0;
	public boolean 						isAnimateToBottom						= true;
	/**
	 * FandeckView.loadStrips overwrites this with the number of stripes in the fandeck.
	 */
	public int 							MAX_NUMBER_STRIPS						= 1000;
	public int 							MAX_VELOCITY							= 25;
	public int 							ADDED_VELOCITY							= 0;
	public int							DISTANCE_BETWEEN_STRIPES				= 17;
	/**
	 * Null until loadStrips fills it in reverse of the fandeck's stripe order. loadColorBar checks
	 * for null before reading it.
	 */
	public ArrayList<StripeDetails>		stripeDetails;
	public int							fandeck_image_height					= 0;
	public int 							fandeck_image_width						= 0;
	/**
	 * Read from dimension resources in FandeckView.getView. selectFandeck may switch them to the
	 * small dimensions.
	 */
	public int							strip_height							= 0;
	public int							strip_width								= 0;
	public int							ANIMATE_TO_BOTTOM_FROM					= -270;
	public int							ANIMATE_TO_BOTTOM_TO					= -450;
	public int							ANIMATE_TO_TOP_FROM						= 270;
	public int							ANIMATE_TO_TOP_TO						= 450;
	public int 							incrementValue							= 10;

	/**
	 * Field initialisers run in declaration order, so this reads incrementValue while it is still
	 * 10 and becomes 100. Later changes to incrementValue leave it unchanged.
	 */
	public final int 					maxIncrementValue						= incrementValue * 10;			// increment value is in multiple of 10
	

	/**
	 * Starts at 100, copied from maxIncrementValue.
	 */
	public int 							extraIncrementInAngle					= maxIncrementValue;
	public boolean 						isAnimationRequired						= true;	
	public int 							decrementValue							= 10;
	/**
	 * FandeckView.FANDECK_addFandeckBottomLayer creates this and makes it the only child of
	 * rlFandeckBottomLayer.
	 */
	public RelativeLayout 				backgroundDrawable						= null;
	public RelativeLayout 				rlFandeckBottomLayer					= null;
	public MyOwnColorView 				tvBottomLayer							= null;	
	public boolean 						isUserScrolling							= true;
	public int 							fandeckAnimationStartingOffset			= -100;
	public final int 					fandeckAnimationStartingOffsetAdd		= 10;
	public ArrayList<FandeckStripeView> pendingAnimations						= new ArrayList<FandeckStripeView>();	
	public boolean 						isTraversingStripes						= false;
	public final int 					HIDE_NUMBER_OF_EXTRA_STIPES				= 11;
	public final int 					NUMBER_OF_STRIPES_VISIBLE				= 8;
    public boolean 						isScrollingFinger						=false;
	public FandeckStripeView firstStripeInView = null;
 	public FandeckStripeView lastStripeInView  = null;
}
