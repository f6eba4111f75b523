/*
 * Builds the fandeck search screen inside the base container, with the back button hidden, and
 * sends fandeck and colour choices to a controller. When the activity was started with the
 * "ACTION_FOR_RESULT" action, a chosen colour is saved and returned to the caller instead.
 */
package com.evvotec.android.screens.fandeck;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

public class SearchByFandeckFragment extends BaseFragment {

    private SearchByFandeckFragmentController mByColourFragmentController;
    public static String TAG = "SearchByFandeckFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getContainerView(getActivity(), R.layout.frag_search_by_fandeck, TAG);

        // Init controllers
        initControllers();

        //There is no going back from here
        showBackButton(false);

        showBrandingLogIfRequired();
        return view;
    }

    private void initControllers() {
        // Created in onCreateView, so the selection callbacks need the view to exist first.
        mByColourFragmentController = new SearchByFandeckFragmentController(this);
    }

    public void onFandeckSelected(int fandeckId) {
        mByColourFragmentController.setItemAtFandeckId(fandeckId);
    }

    public void onColorSelected(ColorPicker colorPicker) {
        // Calling equals on the literal gives false rather than an exception when the intent has
        // no action.
        if ("ACTION_FOR_RESULT".equals(getActivity().getIntent().getAction())) {
            CommonUtils.saveActiveColor(getActivity(), colorPicker);
            // The result is set before finish so the calling activity receives it.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else
            mByColourFragmentController.setSelectedColor(colorPicker);
    }
}
