/*
 * Wraps one MyOwnColorView that shows a stripe's colours and turns it with RotateAnimation between
 * +90 and -90 degrees. currentAngle holds the angle the view was last sent to. Callers turn the
 * view either by a relative amount (animateView) or to an absolute angle. Targets outside the
 * limits are clamped, and the boolean result tells callers whether a limit was hit. Every
 * animation fills after, so the view rests at its last angle between calls.
 */
package com.evvotec.android.customviews.fandeck;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.evvotec.android.R;
import com.evvotec.android.customviews.color.MyOwnColorView;
import com.evvotec.android.screens.fandeck.bean.StripeDetails;

public class FandeckStripeView implements Animation.AnimationListener {

	static final float	START_ANGLE					= 90f;
	Animation			animationRotate;
	public float		currentAngle;
	/**
	 * The RotateAnimation calls pass fandeckRotationCenterY as the x pivot and
	 * fandeckRotationCenterX as the y pivot. Stripes therefore turn about 90% of their width and
	 * half their height.
	 */
	static float		fandeckRotationCenterX		= 0.5f;
	static float		fandeckRotationCenterY		= 0.9f;
	private Context		context;
	/**
	 * Read by FandeckView.setStripeVisibility. When false, a stripe resting at a limit is taken
	 * out of the container.
	 */
	boolean shouldNotHide ;
	
	
	/**
	 * @return the details
	 */
	public StripeDetails getDetails() {
		return details;
	}

	private StripeDetails details;

	public MyOwnColorView myImage = null;

	/**
	 * createView must run before resetRotation, because the animation is started on myImage.
	 */
	public FandeckStripeView(Context c, int width, int height, StripeDetails details) {
		this.details = details;
		context =c;
		createView(width, height);
		resetRotation();
	}

	public void resetRotation() {
		currentAngle = START_ANGLE;
		animateView(START_ANGLE);
	}
	
	/**
	 * True for any angle strictly between -90 and +90.
	 */
	public boolean hasRotation ()
	{
		if (currentAngle == START_ANGLE || currentAngle == -START_ANGLE) 
			return false;
		return true;
	}

	public boolean animateView(float newAngle) {
		return animateView(newAngle, 0);
	}
	
	/**
	 * newAngle is a delta. For example, a stripe at 90 given -30 is sent to 60.
	 */
	public boolean animateView(float newAngle, long durationInMillis) {
		float newAbsoluteAngle = newAngle + currentAngle;
		return animateViewToAbsoluteAngle(newAbsoluteAngle,durationInMillis);
	}

	// Returns false when the angle had to be clamped to one of the limits
	public boolean animateViewToAbsoluteAngle (float absoluteAngle,long durationInMillis)
	{
	   	boolean isEventRemaining = true;
		// Because the test is >=, a target of exactly 90 counts as clamped and returns false. A
		// target of exactly -90 still returns true.
		if(absoluteAngle >= START_ANGLE){
			isEventRemaining = false;
			absoluteAngle = START_ANGLE;
		}

		if(absoluteAngle < -START_ANGLE){
			isEventRemaining = false;
			absoluteAngle = -START_ANGLE;
		}
		
		animationRotate = new RotateAnimation (currentAngle, absoluteAngle,
				Animation.RELATIVE_TO_SELF, fandeckRotationCenterY,
				Animation.RELATIVE_TO_SELF, fandeckRotationCenterX);
		
		animationRotate.setAnimationListener(this);
		animationRotate.setStartOffset(10);
		animationRotate.setDuration(durationInMillis);
		animationRotate.setFillAfter(true);
		myImage.startAnimation(animationRotate);
		// currentAngle takes the target at once, before the animation plays, so callers reading it
		// straight away see the end angle.
		currentAngle = absoluteAngle;
		return isEventRemaining;
	}

	/**
	 * Snaps to the limit on the same side over 50 ms. An angle of 0 goes to +90.
	 */
	public void animateToNearestOrthogonalAngle(){
		if (currentAngle >= 0)
			animateViewToAbsoluteAngle(START_ANGLE, 50);
		else
			animateViewToAbsoluteAngle(-START_ANGLE, 50);
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
	}

	private void createView(int width, int height) {
 		myImage = new MyOwnColorView(context);
 		myImage.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
 		myImage.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.fandeck_stripe_radius));
 		myImage.setHorizontalStripeMode();
 		myImage.setDropShadow(true,true);
        myImage.setDefaultTouch(true);
 		myImage.setStripeColors(details.colors);
 		myImage.setTag(this);
	}

	public View getView() {
		return myImage;
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

}
