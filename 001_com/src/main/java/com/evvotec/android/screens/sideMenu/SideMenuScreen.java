/*
 * Builds the side menu's view and routes taps on its entries to other screens. The view comes from
 * the screen_menu layout, and onClick compares the tapped view against the held entry fields. Each
 * match finishes the hosting activity and starts one target activity with the same extra and flag.
 */
package com.evvotec.android.screens.sideMenu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.evvotec.android.R;
import com.evvotec.android.screens.activities.CapsureDeviceColorSelectionActivity;
import com.evvotec.android.screens.activities.ColorReplaceActivity;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.activities.HarmonyActivity;
import com.evvotec.android.screens.activities.ImpressionsActivity;
import com.evvotec.android.screens.activities.PinpointDominantActivity;
import com.evvotec.android.screens.activities.SearchByColorActivity;
import com.evvotec.android.screens.activities.SearchByFandeckActivity;
import com.evvotec.android.screens.activities.StoreLocatorActivity;

public class SideMenuScreen implements OnClickListener {
	/**
	 * Menu entry views; onClick tells them apart by reference equality, so a tap only navigates
	 * when the clicked view is the same object held in one of these fields.
	 */
	private LinearLayout llFindStore, llColourCollection, llAllColours, llMyFavourites,llpickFromPhoto,llHarmony,llColorReader,llColorReplace,llImpressions;
	
	Activity mActivity;

	
	public SideMenuScreen(Activity activity) {
		this.mActivity = activity;
	}

	

	public View getView() {
		// Each call inflates a fresh view with no parent, so repeated calls return separate view
		// trees, not a cached one.
		return View.inflate(mActivity, R.layout.screen_menu, null);
	}

	public void setViewBasedOnLogin() {
	}

	@Override
	public void onClick(View v) {
		
		// The hosting activity is finished before any branch is checked, so every click closes it,
		// including a click on a view that matches none of the fields below.
		mActivity.finish();
		// The branches are checked in order with ==, and at most one runs because each view
		// reference is compared once.
		if (v == llMyFavourites) {
			
			Intent intent = new Intent(mActivity,FavouritesPalettesActivity.class);
			// Every branch passes the same screen_mode value of 2; only the target activity class
			// differs between branches.
			intent.putExtra("screen_mode", 2);
			// FLAG_ACTIVITY_CLEAR_TOP means that if the target activity is already in the task,
			// the activities above it are cleared instead of stacking a new copy on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} 
		else if (v == llFindStore) {
			Intent intent = new Intent(mActivity,StoreLocatorActivity.class);
			intent.putExtra("screen_mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} 
		else if (v == llAllColours) {
			Intent intent = new Intent(mActivity,SearchByColorActivity.class);
			intent.putExtra("screen_mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} else if (v == llColourCollection) {
			Intent intent = new Intent(mActivity,SearchByFandeckActivity.class);
			intent.putExtra("screen_mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} 
		else if (v == llpickFromPhoto) {
			Intent intent = new Intent(mActivity,PinpointDominantActivity.class);
			intent.putExtra("screen_mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} 
		else if (v == llHarmony) {
			Intent intent = new Intent(mActivity,HarmonyActivity.class);
			intent.putExtra("screen_mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} 
		else if (v == llColorReader) {
			Intent intent = new Intent(mActivity,CapsureDeviceColorSelectionActivity.class);
			intent.putExtra("screen_mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} 
		else if (v == llColorReplace) {
			Intent intent = new Intent(mActivity,ColorReplaceActivity.class);
			intent.putExtra("screen_mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} 
		
		else if (v == llImpressions) {
			Intent intent = new Intent(mActivity,ImpressionsActivity.class);
			intent.putExtra("screen_mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    mActivity.startActivity(intent);
		} 
	}
}
