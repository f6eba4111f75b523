/*
 * Fragment for entering a new palette name; it builds its view from the shared container layout
 * and leaves all view setup and click handling to AddPalleteToFavouriteDialogFragmentController.
 */
package com.evvotec.android.screens.favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseFragment;

public class AddPalleteToFavouriteDialogFragment extends BaseFragment{

    private String TAG = "AddPalleteToFavouriteDialogFragment";
    AddPalleteToFavouriteDialogFragmentController mAddPalleteToFavouriteDialogFragmentController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getContainerView(getActivity(), R.layout.frag_add_pallete_to_favourite, TAG);
        initControllers();
        return rootView;
    }
    
    private void initControllers() {
        // Only a reference is kept here; the controller receives the fragment itself and casts it
        // back in beforeInitialize.
        mAddPalleteToFavouriteDialogFragmentController = new AddPalleteToFavouriteDialogFragmentController(this);
        
    }
}
