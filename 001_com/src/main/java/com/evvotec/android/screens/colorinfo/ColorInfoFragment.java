/*
 * Hosts the single-color details screen. onCreateView builds the frag_color_info container view
 * and only then creates ColorInfoFragmentController, which reads the color from the activity's
 * intent, fills the views and wires the title bar buttons.
 */
package com.evvotec.android.screens.colorinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;

/**
 * Fragment that shows the details of a single color.
 */
public class ColorInfoFragment extends BaseFragment {

    private String TAG = "ColorInfoFragment";

    /**
     * Controller instance for this fragment.
     */
    ColorInfoFragmentController mColourInfoFragmentController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = getContainerView(getActivity(), R.layout.frag_color_info, TAG);
        // Must come after getContainerView, since the controller looks up views in the fragment as
        // soon as it is built.
        initControllers();
        return view;
    }


    /**
     * Initialize all controllers.
     */
    private void initControllers() {
        mColourInfoFragmentController = new ColorInfoFragmentController(this);
    }

}
