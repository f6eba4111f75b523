/*
 * Shows the color-selection layout and hands its work to a controller created in onCreateView. The
 * controller's binder connects to the service in onStart and disconnects in onDestroy. The
 * controller must therefore exist before onStart, which holds because the fragment lifecycle calls
 * onCreateView first. A palette picked in another activity comes back through onActivityResult and
 * starts the controller's AddToCategory task with the chosen id.
 */
package com.evvotec.android.screens.capsure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;

public class CapsureDeviceColorSelectionFragment extends BaseFragment {

    private String TAG = "CapsureDeviceColorSelectionFragment";

    CapsureDeviceColorSelectionFragmentController mCapsureDeviceColorSelectionFragmentController;

    @Override
    public View onCreateView(final LayoutInflater layInflater, final ViewGroup viewGroup, final Bundle savedInstanceStates) {

        final View containerView = getContainerView(getActivity(), R.layout.frag_capsure_color_selection, TAG);
        initControllers();
        showBrandingLogIfRequired();

        return containerView;
    }

    private void initControllers() {
        mCapsureDeviceColorSelectionFragmentController = new CapsureDeviceColorSelectionFragmentController(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        mCapsureDeviceColorSelectionFragmentController.capsureBinder
                .doBindCapsureService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCapsureDeviceColorSelectionFragmentController.capsureBinder
                .doUnbindCapsureService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results carrying the palette request code are acted on, and all other
        // results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CapsureDeviceColorSelectionFragmentController.REQUEST_CODE_SELECT_PALLETE) {
                Bundle extras = data.getExtras();
                // Bundle.getInt returns 0 when the key is absent, so a result without it runs the
                // task with id 0.
                int palleteId = extras
                        .getInt("key_selected_pallete");
                mCapsureDeviceColorSelectionFragmentController.new AddToCategory()
                        .execute(palleteId);

            }
        }
    }

}
