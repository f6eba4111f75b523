/*
 * Hosts the search results screen: it builds the layout, creates the controller that queries and
 * lists the matches, and shows a back button.
 */
package com.evvotec.android.screens.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;

public class SearchByColorResultFragment extends BaseFragment {
    private String TAG = "SearchByColorResultFragment";

    /**
     * Fragment Controller
     */
    SearchByColorResultFragmentController mByColourFragmentController;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View containerView = getContainerView(getActivity(), R.layout.frag_search_by_color_result, TAG);
        initControllers();
        showBackButton(true);
        return containerView;
    }

    private void initControllers() {
        // Created after the container view so the controller can find its list and empty view
        // under mRoot.
        mByColourFragmentController = new SearchByColorResultFragmentController(this);

    }

}
