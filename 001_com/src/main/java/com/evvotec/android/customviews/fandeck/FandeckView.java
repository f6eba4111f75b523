/*
 * Builds and drives the fandeck screen. getView inflates the layout once, copies sizes into a
 * FandeckConstants instance, adds the fandeck image and sets up the colour bar. loadStrips then
 * creates one FandeckStripeView per stripe. Touches on the container pass through a
 * GestureDetector. Scrolling rotates the stripes in a cascade and keeps the colour-bar thumb in
 * step. Lifting the finger after a scroll, or moving the colour bar, lays out every stripe around
 * a colour index. A tap selects the stripe lying at the tapped angle and shows its colours in the
 * full-stripe view. setStripeVisibility attaches and detaches stripe views as they reach or leave
 * the limits.
 */
package com.evvotec.android.customviews.fandeck;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.color.MyOwnColorView;
import com.evvotec.android.customviews.color.OnColorChangeListener;
import com.evvotec.android.screens.fandeck.bean.FandeckDetail;
import com.evvotec.android.screens.fandeck.bean.StripeDetails;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FandeckView implements GestureDetector.OnGestureListener, View.OnTouchListener, OnColorChangeListener {

	private GestureDetector gestureScanner;

	private LinearLayout llFandeckLayer;
	
	private RelativeLayout fandeckContainer;
	
	LinearLayout stripeFullView;

	public Activity mActivity;

	View fandeckMainView;
	
	private View colorBarView;
	MyOwnColorView colorBar;
	
	/**
	 * When false, onFling and onSingleTapUp return at once.
	 */
	boolean isUserSingleTapProcessCompleted = true;
	/**
	 * While true, onFling turns down every fling.
	 */
	boolean isStopFlingEvent = true; 

	float prevSavedVelocity = 0.0f;

	FandeckDetail mFandeckDetail;
	
	/**
	 * The field has the same name as its type. Inside this class, FandeckConstants.x therefore
	 * means this instance's field, not a static one.
	 */
	FandeckConstants FandeckConstants ;

	public FandeckView(Activity activity, FandeckDetail fandeckDetail) {
		mActivity = activity;
		gestureScanner = new GestureDetector(mActivity, this);

		mFandeckDetail = fandeckDetail;

		FandeckConstants = new FandeckConstants();

		executor = Executors.newFixedThreadPool(15);

	}

	public View getView() {
		// Later calls return the cached view without reading sizes again or rebuilding the layers.
		if (fandeckMainView != null)
			return fandeckMainView;

		View view = View.inflate(mActivity, R.layout.fandeck_implementation, null);
		fandeckMainView = view;

		FandeckConstants.strip_height = mActivity.getResources().getDimensionPixelSize(R.dimen.strip_height);
		FandeckConstants.strip_width = mActivity.getResources().getDimensionPixelSize(R.dimen.strip_length);
		FandeckConstants.fandeck_image_height = mActivity.getResources().getDimensionPixelSize(R.dimen.fandeck_image_height);
		FandeckConstants.fandeck_image_width = mActivity.getResources().getDimensionPixelSize(R.dimen.fandeck_image_width);

		fandeckContainer = (RelativeLayout) view.findViewById(R.id.frame);
 		FandeckConstants.rlFandeckBottomLayer = (RelativeLayout) view.findViewById(R.id.fandeck_bottom);
 
 		FandeckConstants._activity = mActivity;
		llFandeckLayer = (LinearLayout) view.findViewById(R.id.fandeck_layer);
		stripeFullView = (LinearLayout) view.findViewById(R.id.fandeck_implementation_stripe_view);

		// Every touch on the container goes to onTouch and from there to the GestureDetector.
		fandeckContainer.setOnTouchListener(this);

		// initColorBar must run first, because loadFandeck registers this object as the colour
		// bar's listener only if colorBar exists.
		initColorBar();
		loadFandeck();
		
		fandeckMainView.setSaveEnabled(true);
		FandeckConstants.rlFandeckBottomLayer.setSaveEnabled(true);
		fandeckContainer.setSaveEnabled(true);
		return view;
	}

	public void initColorBar()
	{
		colorBarView = View.inflate(mActivity, R.layout.search_by_color_bottom, null);
		colorBar = ((MyOwnColorView)colorBarView.findViewById(R.id.search_by_colour_color_bar));
		colorBar.setThumbDrawable(ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.thumb, null));
		colorBar.setHeightOfViewOfThumb();
	}

    /**
     * Every colour of every stripe in fandeck order, built by loadStrips. Its size is the
     * colour-index range that onColorChange maps onto stripes.
     */
    ArrayList<ColorPicker> colors;
    /**
     * The largest colour count of any one stripe. loadStrips only ever raises it with Math.max.
     */
    public int nrOfColorsOnStripe=0;

	/**
	 * Pushes the current colours to the bar on each call. colors stays null until loadStrips runs.
	 */
	public View getColorBar() {
		if (colorBar != null) {
			colorBar.setStripeColors(colors);
		}

		return colorBarView;
	}

	/**
	 * Returns the first stripe not at +90. If every stripe is at +90, it returns the last one.
	 * With no stripes it returns null.
	 */
	public FandeckStripeView firstVisibleStripeView() {
		FandeckStripeView stripeView = null;
		for (FandeckStripeView possibleStripeView:stripeViews)
		{
			stripeView = possibleStripeView;
			if(possibleStripeView.currentAngle != FandeckStripeView.START_ANGLE)
				break;
		}
		return stripeView;
	}

	public void loadColorBar() {
		if (colorBar != null && stripeViews.size() >=1 && FandeckConstants.stripeDetails != null)
		{

			FandeckStripeView firstStrip = firstVisibleStripeView();

			if(firstStrip!= null) {
				int index = stripeViews.indexOf(firstStrip);

				try {
					if (index != FandeckConstants.stripeDetails.size()) {
						// stripeDetails and stripeViews are built by loadStrips in the same order,
						// so the index picks the matching stripe's first colour. Any exception is
						// recorded to Crashlytics rather than thrown.
						colorBar.setThumbPosition(this.colors, FandeckConstants.stripeDetails.get(index).colors.get(0).color_value);
					}
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		
	}
	
	public   void loadFandeck() {
 		FANDECK_addFandeckLayer();
		FANDECK_addFandeckBottomLayer();
		if (colorBar != null)
			colorBar.setOnColorChangeListener(this);
	}

	public void loadStrips ()
	{
		FandeckDetail fandeckDetails = mFandeckDetail;
		
		
		colors = new ArrayList<ColorPicker>();
		for(StripeDetails stripDetails:fandeckDetails.stripes)
		{
			colors.addAll(stripDetails.colors);
			nrOfColorsOnStripe = Math.max(nrOfColorsOnStripe, stripDetails.colors.size());

		}
		
		
   		// Records the stripe count in the shared constants, overwriting their default.
   		FandeckConstants.MAX_NUMBER_STRIPS = fandeckDetails.stripes.size();
		FandeckConstants.stripeDetails = new ArrayList<StripeDetails>();
		FandeckConstants.stripeDetails.addAll(fandeckDetails.stripes);
	
		// After reversal, index 0 is the fandeck's last stripe. Stripe views are created in this
		// order.
		Collections.reverse(FandeckConstants.stripeDetails);


		// Clears earlier stripes and views so that a repeated load, as onFling does, starts empty.
		stripeViews.removeAll(stripeViews);
		fandeckContainer.removeAllViews();
	
		
		// With 25 stripes, i = 15 to 24 are attached here. Any other stripe is attached when
		// setStripeVisibility sees it between the limits.
		for (int i = 0;i <FandeckConstants.stripeDetails.size();i++)
 		{ 
			FandeckStripeView sView = new FandeckStripeView(mActivity,mActivity.getResources().getDimensionPixelSize(R.dimen.strip_length),mActivity.getResources().getDimensionPixelSize(R.dimen.strip_height),FandeckConstants.stripeDetails.get(i));

			// Only the last ten stripes are attached to the container up front
			if(i >= FandeckConstants.stripeDetails.size() - 10)
			{
				View view = sView.getView();
				fandeckContainer.addView(view);
			}
			
 			// The first and last stripes stay attached when resting at a limit. Any other stripe
 			// is detached there.
 			if (!(i == 0 || i == FandeckConstants.stripeDetails.size()-1) )
				sView.shouldNotHide = false;
			else
				sView.shouldNotHide = true;

 			stripeViews.add(sView);
			sView.resetRotation();
			
 		
 		}
	}
	
	
	private ArrayList<FandeckStripeView> stripeViews = new ArrayList<FandeckStripeView>();
	
	public Bitmap loadFandeckImage ()
	{
		return CommonUtils.loadFandeckImage(mActivity, mFandeckDetail.id);
	}
	
	private boolean isScrolling = false;
	/**
	 * isScrolling blocks colour-bar calls while a scroll is in progress. onTouch clears it on
	 * ACTION_UP just before calling this method itself.
	 */
	@Override
	public void onColorChange(int position, int index) {
		
		if (isScrolling)  return;
		
		isScrolling = true;
		
		
		// An index equal to the stripe count is ignored.
		if (index == stripeViews.size())
		{
			isScrolling = false;
			return ;
		}
		
		// An index of 0 is treated as 1.
		if (index ==0) index = 1;
		
		colorBar.setThumbPosition(index);
		float angle = 20f;
		
		  angle = Math.max(20f, 180f/ stripeViews.size());
		// Example with 100 colours, 30 stripes and index 40: firstStripeColor is 60 and rotated is
		// (int)(60 × 30 / 100) = 18. Stripes 0 to 17 go to +90, stripes 18 to 26 fan out from 70
		// down to -90, and stripes 27 to 29 go to -90.
		int firstStripeColor = Math.max (0,colors.size() - index); 
		int rotated = (int)(firstStripeColor * 1.0* ((stripeViews.size()*1.0)/(colors.size()*1.0)));
		angle = -20f;
		for (int i=0;i < stripeViews.size() ;i++)
		{
			FandeckStripeView stripeView = stripeViews.get(i);
			if (i < rotated)
			{
				stripeView.animateViewToAbsoluteAngle(FandeckStripeView.START_ANGLE,0);
				stripeView.shouldNotHide = false;
			}
			else 
			if (i < rotated + 9) 
			{
				// The nine fanned stripes step down by 20° and animate over 400 ms. The others
				// jump at once.
				stripeView.animateViewToAbsoluteAngle(FandeckStripeView.START_ANGLE + angle,400);
				angle -=20f;
				stripeView.shouldNotHide = true;
			}
			else   
			{
				stripeView.animateViewToAbsoluteAngle(-FandeckStripeView.START_ANGLE,0);
				stripeView.shouldNotHide = false;
			}
			setStripeVisibility(stripeView);


		}
		
		isScrolling = false;
	}


	ExecutorService executor;
	/**
	 * Shows the fandeck image in llFandeckLayer. A zero-length, fill-after rotation from 0 to
	 * START_ANGLE turns it to the stripes' resting angle about the same pivot. The layer and the
	 * image are made unclickable.
	 */
	public void FANDECK_addFandeckLayer() {
		ImageView img = new ImageView(mActivity);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mActivity.getResources().getDimensionPixelSize(R.dimen.strip_length),mActivity.getResources().getDimensionPixelSize(R.dimen.strip_height));
		img.setLayoutParams(p);
		img.setScaleType(ImageView.ScaleType.FIT_XY);

		img.setImageBitmap(loadFandeckImage());
	
		llFandeckLayer.removeAllViews();

    	llFandeckLayer.addView(img);
		 
		img.setVisibility(View.VISIBLE);
		
		
		
		Animation animationRotate = new RotateAnimation(FandeckStripeView.START_ANGLE - 90f, FandeckStripeView.START_ANGLE,
				Animation.RELATIVE_TO_SELF, FandeckStripeView.fandeckRotationCenterY,
				Animation.RELATIVE_TO_SELF, FandeckStripeView.fandeckRotationCenterX);
		
		animationRotate.setStartOffset(10);
		animationRotate.setDuration(0);
		animationRotate.setFillAfter(true);
		img.startAnimation(animationRotate);

		img.setVisibility(View.VISIBLE);
		 

		llFandeckLayer.setOnTouchListener(null);
		llFandeckLayer.setOnClickListener(null);
		img.setOnTouchListener(null);
		img.setOnClickListener(null);
		llFandeckLayer.setClickable(false);
		img.setClickable(false);
	}

	
 
	/**
	 * Replaces whatever rlFandeckBottomLayer held with a new, empty RelativeLayout.
	 */
	public void FANDECK_addFandeckBottomLayer() {
		FandeckConstants.backgroundDrawable = new RelativeLayout(mActivity);
		
		FandeckConstants.rlFandeckBottomLayer.removeAllViews();
		FandeckConstants.rlFandeckBottomLayer.addView(FandeckConstants.backgroundDrawable);
		FandeckConstants.backgroundDrawable.setVisibility(View.VISIBLE);

	}

	/**
	 * For ACTION_DOWN, onTouch returns this true result, which keeps the container receiving the
	 * rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1,
			float velocityX, float velocityY) {
		if (isStopFlingEvent)
		{
			return false;
		}
		// Flings slower than 700 pixels per second in y are turned down.
		if (Math.abs(velocityY) < 700)
			return false;
		if(isUserSingleTapProcessCompleted == false){
			return true;
		}
		
		// A fling rebuilds the layers and stripes, returning every stripe to +90.
		loadFandeck();
		loadStrips();

		return true;
	}

	/**
	 * At either limit, a stripe is detached unless shouldNotHide is set. At 0 it is always
	 * detached. A kept stripe at -90 is reattached if it has no parent. Any angle strictly between
	 * the limits (other than 0) attaches a detached view.
	 */
	private void setStripeVisibility (FandeckStripeView stripeFandeckView)
	{
		View view = stripeFandeckView.getView();
		if (stripeFandeckView.currentAngle == FandeckStripeView.START_ANGLE || stripeFandeckView.currentAngle == -FandeckStripeView.START_ANGLE || stripeFandeckView.currentAngle == 0f ) 
		{
			if (stripeFandeckView.shouldNotHide == false || stripeFandeckView.currentAngle ==0f)
				fandeckContainer.removeView(view);
			if (stripeFandeckView.currentAngle == -FandeckStripeView.START_ANGLE && stripeFandeckView.shouldNotHide == true &&  view.getParent() == null)
				fandeckContainer.addView(view);
 		}
		else if (view.getParent() == null)
		{
			fandeckContainer.addView(view);
		}
	}
	
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		
		// Flags the scroll so that onTouch lays out the stripes on ACTION_UP and onColorChange
		// ignores colour-bar calls until then.
		isScrolling = true;
		
		// Half the vertical scroll distance becomes degrees. A positive distance walks the stripes
		// from index 0, a negative one from the end.
		float degrees_distance = arg3*0.5f;
		int extra = 0;
		int size = stripeViews.size();
		if (degrees_distance > 0 )
		for ( Iterator<FandeckStripeView> strips = stripeViews.iterator(); strips.hasNext();)
		{
			FandeckStripeView stripeView = strips.next();
			// Each stripe that stays short of a limit passes on 70% of the turn, e.g. 10°, 7°,
			// 4.9°. The loop stops once ten stripes have done so.
			if (stripeView.animateView(degrees_distance) == true)
			{
				degrees_distance =  degrees_distance*.7f;
				extra++;
			}
			setStripeVisibility(stripeView);
			if (extra > 9)// 9 is the number of visible strips
				break;
		}

		else 
			for (int i=size-1;i>=0;i--)
		{
			FandeckStripeView stripeView = stripeViews.get(i);
			if (stripeView.animateView(degrees_distance) == true)
			{
				degrees_distance =  degrees_distance*.7f;
				extra++;
			}
			setStripeVisibility(stripeView);
			if (extra > 9)
				break;
		}

		// Moves the colour-bar thumb to the first visible stripe.
		loadColorBar();
		return true;
	}
 
	/**
	 * Turns each stripe by a relative angle over 400 ms, starting from the last stripe. That
	 * stripe gets -180 and each earlier one gets 20 more, capped at 90. With fewer than nine
	 * stripes the start rises by 20 for each stripe short of nine. Example with 5 stripes at 90:
	 * they get -100, -80, -60, -40 and -20 and end at -10, 10, 30, 50 and 70.
	 */
	public void expandFandeck ()
	{
		int i=0;
		float angle;
		angle = Math.max(20f, 180f/ stripeViews.size());
		
		 angle = -180f;
		if (stripeViews.size()<9)
		{
			angle += (9-stripeViews.size())* 20f;
		}
		for(i=stripeViews.size()-1;i>=0;i--)
		{
			FandeckStripeView stripeView = stripeViews.get(i); 
			stripeView.animateView(angle,400);
 
			angle +=20f;
			angle = Math.min(90f, angle);
		}
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
 	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent singleInputEvent) {
		if(isUserSingleTapProcessCompleted == false){
			return true;
		}
		
		FandeckConstants.isUserScrolling = false;
	    isUserSingleTapProcessCompleted = true;
		
		// Tap position relative to the container centre, with x shifted by 90px
	 	int x = (int)(singleInputEvent.getX())- 90 - (fandeckContainer.getWidth())/2;
		int y = (int)(singleInputEvent.getY())-  fandeckContainer.getHeight()/2;
		
 		// atan2(y, -x), negated and in degrees, gives the tap's angle. The distance is converted
 		// to dp by dividing by the display density, and only taps within 260 dp count.
 		double angle = Math.atan2(y, -x);
		
		angle = Math.toDegrees(angle) * -1;
		
		double distance = Math.sqrt(x * x + y * y);
		distance = distance / WhiteLabelApplication.getInstance().getResources().getDisplayMetrics().density;
		if (distance < 260)
		{
			double effectiveAngle;
			if (angle < -91.5) // -90
					effectiveAngle = -90; 
			else if (angle < -70.5)//-70
					effectiveAngle = -70;
			else if (angle < -46.5)//-50
					effectiveAngle = -50;
			else if (angle < -22.5)//-30
					effectiveAngle = -30;
			else if (angle < 2.5) // -10
					effectiveAngle = -10;
			else if (angle < 27.5)//10
					effectiveAngle = 10;
			else if (angle < 51)//30
					effectiveAngle = 30;
			else if (angle < 72)//50
					effectiveAngle = 50;
			else
					effectiveAngle = 70;
			
			// The tap angle is snapped to a fan position in 20° steps from -90 to 70. A stripe is
			// selected only if its currentAngle equals that value exactly.
			for (FandeckStripeView sView:stripeViews)
				{
					if (effectiveAngle == sView.currentAngle)
					{
						selectFandeck(sView);
						break;
					}
				}
			
		}
		
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Example: 30 stripes, the first visible stripe at index 5 and 4 colours per stripe give
		// (30 - 6) × 4 = 96 as the colour index passed to onColorChange.
		if(event.getAction()==(MotionEvent.ACTION_UP ))
		{
			if (isScrolling)
			{
				isScrolling = false;
				FandeckStripeView firstStrip = firstVisibleStripeView();
				if(firstStrip!= null)
				{
					int index = stripeViews.indexOf(firstStrip);
					this.onColorChange (0,(stripeViews.size()-(index+1))*nrOfColorsOnStripe);
				}
			}
		}
		// Every event, including ACTION_UP, still goes to the GestureDetector.
		return gestureScanner.onTouchEvent(event);
	}

	/**
	 * Fills stripeFullView with the tapped stripe's colours and its name as a footer. If the view
	 * still has no children afterwards, the sizes switch to the small dimensions and the main view
	 * is redrawn.
	 */
	private void selectFandeck(FandeckStripeView stripeView)
	{
		StripeDetails details = stripeView.getDetails();
		
		StripeFullView fullStripeView = new StripeFullView(mActivity);
		fullStripeView.loadFullStripe(stripeFullView, details.colors);
		fullStripeView.addFooter(stripeFullView, details.stripeName);
		
		if (stripeFullView.getChildCount()==0)
		{
			FandeckConstants.fandeck_image_width = mActivity.getResources().getDimensionPixelSize(R.dimen.fandeck_image_width_small);
			FandeckConstants.fandeck_image_height = mActivity.getResources().getDimensionPixelSize(R.dimen.fandeck_image_height_small);
			FandeckConstants.strip_width = mActivity.getResources().getDimensionPixelSize(R.dimen.strip_length_small);
			FandeckConstants.strip_height = mActivity.getResources().getDimensionPixelSize(R.dimen.strip_height_small);
			
			fandeckMainView.postInvalidate();
		}
	}
	

}
