/*
 * Drives the add-palette screen: it styles the host window, finds the add and cancel buttons and
 * the name field, and returns the typed name to the calling activity. Add with a non-empty name
 * sets RESULT_OK with the name under "type_pallete_name" and finishes. Add with an empty field
 * shows an alert and keeps the screen open. Cancel sets RESULT_CANCELED and finishes. initViews
 * has to run before initListeners, because the listeners are set on the buttons it looks up.
 */
package com.evvotec.android.screens.favourites;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomEditText;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;

public class AddPalleteToFavouriteDialogFragmentController  extends BaseController {


    private AddPalleteToFavouriteDialogFragment mAddPalleteToFavouriteDialogFragment;
    private CustomButton btnAdd;
    private CustomButton btnCancel;
    private CustomEditText palleteEditText;
    
    /**
     * Construct with the fragment it controls.
     *****************************************************************************/
    public AddPalleteToFavouriteDialogFragmentController(BaseFragment fragment) {
        super(fragment);
    }
    @Override
    public void beforeInitialize(BaseFragment fragment) {
        // The cast expects an AddPalleteToFavouriteDialogFragment; any other BaseFragment throws
        // ClassCastException here.
        mAddPalleteToFavouriteDialogFragment = (AddPalleteToFavouriteDialogFragment) fragment;
    }

    @Override
    public void initViews(BaseFragment fragment) {
        // Adjust-resize lets the window shrink when the soft keyboard opens instead of being
        // covered by it.
        mAddPalleteToFavouriteDialogFragment.getActivity().getWindow().setSoftInputMode(  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        mAddPalleteToFavouriteDialogFragment.setBackgroundColor(CommonUtils.getResourcesColor(mAddPalleteToFavouriteDialogFragment.getActivity().getResources(), R.color.color_alert_bg));
        
        mAddPalleteToFavouriteDialogFragment.showTitleBar(false);
        mAddPalleteToFavouriteDialogFragment.removeSideMenu();
        
        btnCancel = (CustomButton) mAddPalleteToFavouriteDialogFragment.mRoot.findViewById(R.id.add_pallete_button_cancel);
        btnAdd = (CustomButton) mAddPalleteToFavouriteDialogFragment.mRoot.findViewById(R.id.add_pallete_button_add);
        palleteEditText = (CustomEditText) mAddPalleteToFavouriteDialogFragment.mRoot.findViewById(R.id.type_pallete_edit_txt);
        
        // The launching intent must carry an extras bundle, since getExtras() is used directly;
        // without this label the button keeps its layout text.
        String asPaletteButtonLabel = mAddPalleteToFavouriteDialogFragment.getActivity().getIntent().getExtras().getString("add_pallate_button_label");
        if(asPaletteButtonLabel != null) {
            btnAdd.setText(asPaletteButtonLabel);
        }
    }
    @Override
    public void afterInitViews() {
    }
    @Override
    public void initListeners() {
        btnAdd.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if(v == btnAdd){
            // Only the length is checked, so a name made only of spaces is accepted and returned
            // as typed.
            if(palleteEditText.getText().toString().length() > 0){
                Intent returnIntent = new Intent(); 
                returnIntent.putExtra("type_pallete_name", palleteEditText.getText().toString());
                mAddPalleteToFavouriteDialogFragment.getActivity().setResult(Activity.RESULT_OK, returnIntent);
                mAddPalleteToFavouriteDialogFragment.getActivity().finish();
            } else {
                // The alert text goes in message1 of a single Message, wrapped in the list form
                // that showMessageBox takes.
                Message message = new Message();
                message.message1 = mAddPalleteToFavouriteDialogFragment.getString(R.string.alert_add_pallete);
                ArrayList<Message> messageList = new ArrayList<Message>();
                messageList.add(message);
                mAddPalleteToFavouriteDialogFragment.showMessageBox(messageList);
            }
        } else if(v == btnCancel){
            mAddPalleteToFavouriteDialogFragment.getActivity().setResult(Activity.RESULT_CANCELED);
            mAddPalleteToFavouriteDialogFragment.getActivity().finish();
        }
    }

}
