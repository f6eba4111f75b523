/*
 * Fragment for the inspiration pictures screen: it inflates its layout through BaseFragment, shows
 * the branding logo when BaseFragment requires it, and hands itself and its activity to
 * InspirationPicturesController, which fetches the data and wires the views.
 */
package com.evvotec.android.screens.inspiration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;

public class InspirationPicturesFragment extends BaseFragment {
	/**
	 * Static and shared across instances; set by create() to the application context.
	 */
	private static Context context;
	private String TAG = "InspirationPicturesFragment";

	public static InspirationPicturesFragment create(Context context) {
		InspirationPicturesFragment.context = context.getApplicationContext();
		return new InspirationPicturesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.getContainerView(getActivity(), R.layout.frag_inspiration_pictures, TAG);
		initControllers();
		super.showBrandingLogIfRequired();
		return view;
	}

	private void initControllers() {
		// Passes the activity as the context, not the application context that create() keeps.
		InspirationPicturesController.create(this, getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
