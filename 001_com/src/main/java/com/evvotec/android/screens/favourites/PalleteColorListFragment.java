/*
 * Hosts the palette colour list screen: it inflates the list layout, offers an info menu item that
 * opens a full-screen help dialog, and creates PalleteColorListFragmentController. On Android M
 * and later, when create was given a context and storage write permission is not granted, it asks
 * the hosting activity for that permission and returns without creating the controller.
 */
package com.evvotec.android.screens.favourites;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.common.BaseFragment;

public class PalleteColorListFragment extends BaseFragment {
    private String TAG = "PalleteColorListFragment";
    PalleteColorListFragmentController mPalleteListFragmentController;
    /**
     * Request code sent with the storage permission request.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    public PalleteColorListFragment() {
        // Without this call onOptionsItemSelected is not called, and the info item would not reach
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Static application context set by create(). It is shared by all instances and is used for
     * permission checks.
     */
    private static Context context = null;

    /**
     * The hosting activity must be a BaseActivity for the info menu; the permission request is
     * made on the hosting activity.
     */
    public static PalleteColorListFragment create(Context cont) {
        context = cont == null ? null : cont.getApplicationContext();
        PalleteColorListFragment f = new PalleteColorListFragment();
        return f;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handles only the info item; every other item falls through to the superclass.
        if (item.getItemId() == R.id.info) {
            InfoDialogFragment infoDialog = InfoDialogFragment.create(getString(R.string.favourite_detail_help_info_title), "favorite_list");
            ((BaseActivity) getActivity()).showFullScreenDialog(infoDialog);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = this.getContainerView(this.getActivity(), R.layout.frag_pallete_color_list, TAG);
        // Runs after the layout is built, so the controller is created only once the root view
        // exists.
        initControllers();
        return rootView;
    }

    public void initControllers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With a null context the permission check is skipped and the controller is created
            // directly.
            if (context != null && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
                return;
            }
        }
        initControllers_2();
    }

    private void initControllers_2() {
        mPalleteListFragmentController = new PalleteColorListFragmentController(this);
    }

}
