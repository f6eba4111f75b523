package com.evvotec.android.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.evvotec.android.R;

/**
 * A dialog that fills the screen with the layout of getLayoutId(). It works both as a real dialog
 * (show) and as a fragment laid over the activity content (BaseActivity.showFullScreenDialog,
 * which puts it on the back stack under its tag). A view with id dialog_close_btn_view closes it.
 */
public abstract class FullscreenDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Told when a full-screen dialog of the activity stops.
     */
    public interface OnFullscreenDialogStopped {
        void dialogStopped();
    }

    protected abstract int getLayoutId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View closeButton = view.findViewById(R.id.dialog_close_btn_view);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof OnFullscreenDialogStopped) {
            ((OnFullscreenDialogStopped) getActivity()).dialogStopped();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_close_btn_view) {
            dismiss();
        }
    }

    /**
     * Closes the dialog; laid over the content, it pops the back-stack entry that added it. Does
     * nothing once the fragment is gone or its state is saved (e.g. when called from onDestroy).
     */
    @Override
    public void dismiss() {
        if (!isAdded() || isStateSaved()) {
            return;
        }
        if (!getShowsDialog() && isOnBackStack()) {
            getParentFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            super.dismiss();
        }
    }

    private boolean isOnBackStack() {
        FragmentManager fm = getParentFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (getTag() != null && getTag().equals(fm.getBackStackEntryAt(i).getName())) {
                return true;
            }
        }
        return false;
    }
}
