/*
 * Hosts the harmony screen and forwards colour picks to its controller. onCreateView builds the
 * view from frag_harmony_main, creates a HarmonyController with this fragment, and then runs the
 * base class's first-screen and branding helpers. onActivityResult passes a colour returned for
 * request 1001 to the controller so it can redraw.
 */
package com.evvotec.android.screens.harmony;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;

public class HarmonyFragment extends BaseFragment {
    private String TAG = "HarmonyFragment";
    private HarmonyController harmonyController;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = getContainerView(getActivity(), R.layout.frag_harmony_main, TAG);
        initControllers();
        showFirstScreenIfItIs();
        showBrandingLogIfRequired();
        return view;
    }

    private void initControllers() {
        harmonyController = new HarmonyController(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                // Only an OK result for request 1001 reaches this line; data and its extras must
                // be non-null or it throws.
                Bundle bundle = data.getExtras();
                ColorPicker color = (ColorPicker) bundle.getSerializable("selected_color");
                if (color != null) {
                    harmonyController.updateHarmonyColor(color);
                }
            }
        }
    }
}
