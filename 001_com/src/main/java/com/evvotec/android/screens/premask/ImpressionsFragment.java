/*
 * A fragment that inflates the premask layout and creates its ImpressionsFragmentController. On
 * API 23+ it does this only once write-storage permission is held, and otherwise it requests that
 * permission. Results for request code 1001 set the controller's active color, falling back to the
 * saved active color when no color was returned. Destroying the fragment deletes the premasked
 * result image from the app's files directory.
 */
package com.evvotec.android.screens.premask;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.AppConstant;
import com.evvotec.android.utils.CommonUtils;

public class ImpressionsFragment extends BaseFragment {
    /**
     * Request code sent with the storage permission request.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Static and set by create; read in onActivityResult for the fallback active color.
     */
    private static Context context;
    /**
     * Stays null until initControllers reaches initControllers_2.
     */
    ImpressionsFragmentController mImpressionsFragmentController;
    private String TAG = "ImpressionsFragment";

    public ImpressionsFragment() {
    }

    public static ImpressionsFragment create(Context context) {
        // Stores the application context, not the caller's, so the static field does not hold an
        // activity.
        ImpressionsFragment.context = context != null ? context.getApplicationContext() : null;
        return new ImpressionsFragment();
    }

    public ImpressionsFragmentController getController() {
        return mImpressionsFragmentController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the hosting activity as context, so it is valid after the fragment is recreated.
        View containerView = getContainerView(getActivity(), R.layout.frag_premask, TAG);
        initControllers(getActivity());
        return containerView;
    }

    public void initControllers(Context context) {
        // Below API 23, or with a null context, the controller is created directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Only the permission request runs here, so the controller stays null until
            // initControllers is called again.
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            initControllers_2(context);
        }
    }

    private void initControllers_2(Context context) {
        mImpressionsFragmentController = ImpressionsFragmentController.create(this, context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 with RESULT_OK carries the chosen ColorPicker under the extra
        // "selected_color".
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ColorPicker colorPicker = (ColorPicker) data.getExtras().getSerializable("selected_color");
            mImpressionsFragmentController.setActiveColor(colorPicker);
        }else if (requestCode == 1001) {
            // Any other result for 1001 reapplies the saved active color, and only if one exists.
            ColorPicker activeColor = CommonUtils.getActiveColor(context);
            if (activeColor != null)
                mImpressionsFragmentController.setActiveColor(activeColor);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Builds the path as files dir + "/" + PREMASKED_RESULT_IMAGE_PATH and removes the result
        // image on every destroy.
        CommonUtils.deleteFile(WhiteLabelApplication.getInstance().getFilesDir().toString() + "/" + AppConstant.PREMASKED_RESULT_IMAGE_PATH);
    }
}
