/*
 * Slides a content view sideways to show a menu behind it, toggling open and closed on each click.
 * onClick picks the direction from menuOut, starts a 500 ms translate on the root and stores the
 * final bounds in animParams. onAnimationEnd then flips menuOut, applies those bounds with
 * layoutApp and clears the animation. An optional overlay is shown on open and hidden after a
 * delay on close.
 */
package com.evvotec.android.screens.sideMenu;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.Date;

/**
 * Slides the root content to the right to reveal the menu placed behind it,
 * and slides it back when clicked again.
 */

public class SlidingMenuController implements OnClickListener, AnimationListener {
	
	View mRoot, menu,mMapOverLay;
	/**
	 * Incremented on each open; a delayed hide compares against it to tell whether the menu was
	 * reopened in the meantime.
	 */
	private int mOverLayShowCount;
	
	private Context mContext;
	
	//INNER CLASSES
	static class AnimParams{
		int left;
		int top;
		int right;
		int bottom;
		
		void init(int left, int top, int right, int bottom){
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
	
	
	public interface OnMenuClickListener{
		/**
		 * Invoked when menu button is clicked.
		 * @param menuIsOpen whether the menu is about to open
		 */
		public void onMenuButtonClick(boolean menuIsOpen);
	}
	
	OnMenuClickListener mMenuClickListener;
	
	//FIELDS
	public boolean menuOut = false;
	
	//CONSTRUCTORS
	public SlidingMenuController(Context context, View content, View menu,View overLay, OnMenuClickListener menuClickListener) {
		mContext = context;
		mRoot = content;
		this.menu = menu;
		this.mMapOverLay=overLay;
		mMenuClickListener = menuClickListener;
	}

	//METHODS
	@Override
	public void onClick(View paramView) {
		System.out.println("onClick " + new Date());
		final int rootWidth = mRoot.getMeasuredWidth();
		final int rootHeight = mRoot.getMeasuredHeight();
		//TODO: get menu width dynamically
		final int menuWidth = (int) (mRoot.getMeasuredWidth()*0.8);
		if(mMenuClickListener!=null){
			// The listener receives the state the menu is moving to, since menuOut is only flipped
			// when the animation ends.
			mMenuClickListener.onMenuButtonClick(!menuOut);
		}
		Animation a;
		if(!menuOut){
			a = new TranslateAnimation(0, menuWidth, 0, 0);

			menu.setVisibility(View.VISIBLE);
			// With a 1000 px root, opening lays the root out at left 800 and right 1800, keeping
			// its full width but pushed right.
			animParams.init(menuWidth, 0, rootWidth + menuWidth, rootHeight);
			menu.setLayoutParams(new FrameLayout.LayoutParams(menuWidth, rootHeight));
			if(mMapOverLay!=null){
				mMapOverLay.setVisibility(View.VISIBLE);
				mOverLayShowCount++;
			}
			
		}
		else{
					
			// The translation is relative to the current layout, which after opening starts at
			// menuWidth, so sliding by -menuWidth brings it back to x = 0.
			a = new TranslateAnimation(0, -menuWidth, 0, 0);
			animParams.init(0, 0, rootWidth, rootHeight);
			
			if(mMapOverLay!=null){
				final int showCount = mOverLayShowCount;
				mMapOverLay.postDelayed(new Runnable() {						
					@Override
					public void run() {
						// The overlay is only hidden if no open happened during the 1000 ms wait;
						// otherwise the counter has moved on and the overlay stays visible.
						if(showCount == mOverLayShowCount) mMapOverLay.setVisibility(View.GONE);
					}
				}, 1000);
				
			}
		}
		a.setDuration(500);
		a.setAnimationListener(this);
		// Keeps the translated position after the animation until layoutApp moves the real bounds
		// and clears it.
		a.setFillAfter(true);
		mRoot.startAnimation(a);
		
	}
	
	@Override
	public void onAnimationEnd(Animation arg0) {
		System.out.println("onAnimationEnd");
		mRoot.postInvalidate();

		// The state flips only here, so a click during a running animation still sees the old
		// state.
		menuOut = !menuOut;
		if(!menuOut){
			menu.setVisibility(View.INVISIBLE);
		}
		layoutApp(menuOut);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
		System.out.println("onAnimationRepeat");
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		System.out.println("onAnimationStart");
	}
	
	AnimParams animParams = new AnimParams();
	void layoutApp(boolean show){
		mRoot.layout(animParams.left,animParams.top,animParams.right, animParams.bottom);
		// Clearing the animation removes the filled-after offset; without it the translation would
		// be applied again on top of the new layout bounds.
		mRoot.clearAnimation();
	}
}
