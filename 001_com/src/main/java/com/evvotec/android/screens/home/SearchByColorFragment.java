/*
 * Hosts the color grid screen. It builds the layout, then a SearchByColorFragmentController that
 * wires the grid and loads colors in the background. On each start it re-applies the saved active
 * color. When the search results screen returns a picked color, it moves the grid to that color
 * through the same controller call.
 */
package com.evvotec.android.screens.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

public class SearchByColorFragment extends BaseFragment {
    private String TAG = "SearchByColorFragment";

    /**
     * Fragment Controller
     */
    SearchByColorFragmentController mByColourFragmentController;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View containerView = getContainerView(getActivity(), R.layout.frag_search_by_color_main, TAG);

        // The controller reads its views through mRoot while it is being constructed, so it is
        // created only after the container view is obtained.
        initControllers();

        // configure the brand logo based on the app configurations.
        if (getActivity().getString(R.string.show_branding_logo).equals(getActivity().getString(R.string.show_branding_on))) {
            showBrandingLogo(true);
        }
        return containerView;
    }

    private void initControllers() {
        mByColourFragmentController = new SearchByColorFragmentController(this);
    }


    @Override
    public void onStart() {
        super.onStart();
        // select the active color in the grid and move its position in stripe
        ColorPicker color = CommonUtils.getActiveColor(getActivity());
        // The color load task re-applies the active color when it finishes, so this call matters
        // when the list is already filled, such as on a later start.
        if (color != null) {
            mByColourFragmentController.setGridPositionBasedOnColor(color);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the controller's REQUEST_SELECT_COLOR, used when the search box opens
        // the results screen, which returns its pick under selected_color.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            ColorPicker selectedColor = (ColorPicker) data.getExtras().getSerializable("selected_color");
            if (selectedColor != null)
                mByColourFragmentController.setGridPositionBasedOnColor(selectedColor);
        }

    }
}
