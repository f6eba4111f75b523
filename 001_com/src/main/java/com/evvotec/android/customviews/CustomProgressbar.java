/*
 * Shows one app-wide modal loading dialog, optionally with a message, and keeps it in a static
 * field so any caller can hide it later. Every show call first cancels a dialog that is still
 * showing, then builds, configures and shows a fresh one. hideProgressBar dismisses whatever the
 * field holds. Exceptions from cancelling, building or showing are recorded to Crashlytics rather
 * than thrown to the caller.
 */
package com.evvotec.android.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;

public class CustomProgressbar extends Dialog {

    /**
     * Replaced on every show call and never reset to null, so it can still hold a dialog that was
     * already dismissed.
     */
    static CustomProgressbar mCustomProgressbar;
    /**
     * Not registered with the Dialog itself, so it runs only from onBackPressed and never when
     * hideProgressBar dismisses the dialog.
     */
    DialogInterface.OnDismissListener mOnDissmissListener;

    private CustomProgressbar(Context context, String message) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.e_progressbar);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // An empty message leaves the layout's own text in place.
        if (!message.isEmpty()) {
            TextView progressTextView = findViewById(R.id.progress_text_view);
            progressTextView.setText(message);
        }
    }

    @Override
    public void onBackPressed() {
        // The listener is called after super whether or not the dialog was cancelable.
        super.onBackPressed();

        if(mOnDissmissListener != null){
            mOnDissmissListener.onDismiss(this);
        }
    }

    public static void showProgressBar(Context context, boolean cancellable) {
        showProgressBar(context, cancellable, "");
    }

    public static void showProgressBar(Context context, boolean cancellable, String message) {

        if (context == null) return;

        // Cancelling first keeps two dialogs from stacking when show is called twice without a
        // hide in between.
        if (mCustomProgressbar != null && mCustomProgressbar.isShowing()) {
            try {
                mCustomProgressbar.cancel();
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        try {
            mCustomProgressbar = new CustomProgressbar(context, message);
            mCustomProgressbar.setCancelable(cancellable);
            mCustomProgressbar.show();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    public static void showProgressBar(Context context, final DialogInterface.OnDismissListener listener) {
        showProgressBar(context, listener, "");
    }

    /**
     * Unlike the overload above, this one has no null-context check.
     */
    public static void showProgressBar(Context context, final DialogInterface.OnDismissListener listener, String message) {
        if (mCustomProgressbar != null && mCustomProgressbar.isShowing()){
            try {
                mCustomProgressbar.cancel();
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // A null listener is only logged; the dialog still shows, and a back press then notifies
        // no one.
        if(listener == null) {
            Log.i("CustomProgressbar", "You have not set the listener for the progressbar");
        }

        try {
            mCustomProgressbar = new CustomProgressbar(context, message);
            mCustomProgressbar.setListener(listener);
            mCustomProgressbar.setCancelable(true);
            mCustomProgressbar.show();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Does nothing if no dialog was ever created.
     */
    public static void hideProgressBar() {
        try {
            if (mCustomProgressbar != null) {
                mCustomProgressbar.dismiss();
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void setListener(DialogInterface.OnDismissListener listener) {
        this.mOnDissmissListener = listener;
    }

}
