/*
 * Hosts the color replace screen and feeds colors to its controller. onCreateView builds the
 * frag_color_replace view, then ColorReplaceFragmentController. Results for request codes 100 and
 * 1001 pass the picked color, or else the saved active color, to setSelectedColor. On each resume,
 * if replace is switched off, the fragment clicks the controller's edit button.
 */
package com.evvotec.android.screens.colorreplace;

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
import com.evvotec.android.utils.LoggingFunctions;

/**
 * Fragment that hosts the color replace screen.
 */
public class ColorReplaceFragment extends BaseFragment {

    private String TAG = "ColorReplaceFragment";

    /**
     * Controller instance for this fragment.
     */
    public ColorReplaceFragmentController mColorReplaceFragmentController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LoggingFunctions.printLogE("WL", "ColorReplaceFragment.onCreateView is called : " + this);
        View view = getContainerView(getActivity(), R.layout.frag_color_replace, TAG);
        initControllers();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // a successful result carries the selected color; otherwise fall back to the active color
        if ((requestCode == 100 || requestCode == 1001)
                && resultCode == Activity.RESULT_OK) {
            // For these request codes, a RESULT_OK reply must carry "selected_color" in its
            // extras.
            ColorPicker selected_color = (ColorPicker) data.getExtras().getSerializable("selected_color");
            mColorReplaceFragmentController.setSelectedColor(selected_color);
        } else if ((requestCode == 1001) || (requestCode == 100)) {
            ColorPicker color = CommonUtils.getActiveColor(getActivity());
            if (color != null) {
                mColorReplaceFragmentController.setSelectedColor(color);
            }
        }
    }

    /**
     * Initialize all controllers.
     */
    private void initControllers() {
        LoggingFunctions.printLogE("WL", "ColorReplaceFragment : Controller is initialized ");
        mColorReplaceFragmentController = new ColorReplaceFragmentController(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // if color replace is switched off, click the 'edit' button
        if (!mColorReplaceFragmentController.isReplaceEnabled) {
            // Relies on the controller built in onCreateView, which runs before onResume.
            // performClick runs the edit button's listener as if the user had tapped it.
            mColorReplaceFragmentController.btnEdit.performClick();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
