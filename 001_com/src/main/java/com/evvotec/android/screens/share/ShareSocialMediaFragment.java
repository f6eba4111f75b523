/*
 * Hosts the share screen: it inflates frag_share_social_media through the base fragment, creates
 * the controller that wires up its views, and shows the back button but not the menu.
 */
package com.evvotec.android.screens.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;

/**
 * Fragment for sharing a photo and message to social media
 */
public class ShareSocialMediaFragment extends BaseFragment {
	
	
	private String TAG = "ShareSocialMediaFragment";
	
	
	/*
	 * Controller
	 */
	public ShareSocialMediaController mShareSocialMediaController;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout id and TAG are handed to the base fragment, which supplies the view returned
		// below.
		View mainView = getContainerView(getActivity(), R.layout.frag_share_social_media,TAG);
		
		initControllers();
		
		showMenuButton(false);
		showBackButton(true);
		
		return mainView;
	}
	
 	
 	/**
	 * Initialise Controllers
	 */
	private void initControllers()
	{		
		// Passing this lets the controller cast it back to ShareSocialMediaFragment in
		// beforeInitialize.
		mShareSocialMediaController = new ShareSocialMediaController(this);
	}
	
 
}
