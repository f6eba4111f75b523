/*
 * Static helpers that change the visibility, enabled, clickable and alpha state of Android views,
 * read a TextView's text, test whether a screen point lies inside a view, and convert dp to
 * pixels. Each Activity overload looks up every id with findViewById, skips ids that find no view,
 * and passes the found view to the matching View overload. Screen density is read from the first
 * Context given and cached in a static field that later conversions share.
 */
package com.evvotec.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

public class ViewUtils {
	// ===========================================================
	// Fields
	// ===========================================================

	private static Float mDensity;
	private static Integer mStatusBarHeight;
	private static Integer mDisplayHeight;

	public static void setVisible(final Activity pActivity, final int... pIds) {
		for (int i = 0; i < pIds.length; i++) {
			final View view = pActivity.findViewById(pIds[i]);
			if (view != null)
				setVisible(view);
		}

	}

	public static void setVisible(final View... pViews) {
		// A null element in pViews throws NullPointerException, since each element is dereferenced
		// without a check.
		for (final View view : pViews) {
			// Views that are already visible are left untouched, whereas setGone sets GONE on
			// every view without checking.
			if (view.getVisibility() != View.VISIBLE)
				view.setVisibility(View.VISIBLE);
		}

	}

	public static void setInvisible(final Activity pActivity, final int... pIds) {
		for (int i = 0; i < pIds.length; i++) {
			final View view = pActivity.findViewById(pIds[i]);
			if (view != null)
				setInvisible(view);
		}

	}

	public static void setInvisible(final View... pViews) {
		for (final View view : pViews) {
			if (view.getVisibility() != View.INVISIBLE)
				view.setVisibility(View.INVISIBLE);
		}

	}

	public static void setGone(final Activity pActivity, final int... pIds) {
		for (final int id : pIds) {
			final View view = pActivity.findViewById(id);
			if (view != null)
				setGone(view);
		}

	}

	public static void setGone(final View... pViews) {
		for (final View view : pViews) {
			view.setVisibility(View.GONE);
		}

	}

	public static void setEnabled(final View... pViews) {
		for (final View view : pViews) {
			view.setEnabled(true);
		}
	}

	public static void setDisabled(final Activity pActivity, final int... pIds) {
		for (final int id : pIds) {
			final View view = pActivity.findViewById(id);
			if (view != null)
				setDisabled(view);
		}

	}

	public static void setDisabled(final View... pViews) {
		for (final View view : pViews) {
			view.setEnabled(false);
		}
	}

	public static void setClickable(final boolean pClickEnabled, final View... pViews) {
		for (final View view : pViews) {
			view.setClickable(pClickEnabled);
		}
	}

	/**
	 * @param pAlpha
	 *            Alpha value between { 0.0f - 1.0f }
	 * @param pViews
	 *            Views to set alpha to
	 */
	public static void setAlpha(final float pAlpha, final View... pViews) {
		for (final View view : pViews) {
			// Equal start and end alpha with zero duration applies the alpha at once, and
			// setFillAfter keeps it after the animation ends; without it the view would return to
			// full opacity.
			final AlphaAnimation alphaAnimation = new AlphaAnimation(pAlpha, pAlpha);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			view.startAnimation(alphaAnimation);
		}
	}

	public static String getText(final TextView pTextView) {
		// Returns an empty string rather than null when the view or its text is null.
		String text = "";
		if (pTextView != null) {
			if (pTextView.getText() != null)
				text = pTextView.getText().toString();
		}
		return text;
	}

	public static boolean contains(final View pView, final int pX, final int pY) {
		final int[] location = new int[2];
		// Left and top come from screen coordinates, so pX and pY must be screen coordinates too.
		pView.getLocationOnScreen(location);
		final int left = location[0];
		final int top = location[1];
		final int width = pView.getWidth();
		final int height = pView.getHeight();

		// Both edges are inclusive: a view at left 100 with width 50 accepts x from 100 through
		// 150.
		return pX >= left && pX <= left + width && pY >= top && pY <= top + height;
	}

	public static boolean isVisible(final View pView) {
		return pView.getVisibility() == View.VISIBLE;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param pContext
	 *            Context to get resources and device specific display
	 *            metrics
	 *
	 * @param pDp
	 *            A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 *
	 * @return An int value to represent px equivalent to dp depending on device density
	 */
	public static int convertDpiToPixels(final Context pContext, final int pDp) {
		// Adding 0.5 before truncating rounds positive results to nearest: 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5.0, so 5 pixels.
		return (int) (pDp * getDensity(pContext) + 0.5f);
	}

	private static float getDensity(final Context pContext) {
		// Only the first Context is read, and its density is reused for all later calls.
		if (mDensity == null)
			mDensity = pContext.getResources().getDisplayMetrics().density;

		return mDensity;
	}
}
