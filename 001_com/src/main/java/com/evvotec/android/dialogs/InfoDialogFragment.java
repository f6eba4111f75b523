/*
 * Shows a full-screen help dialog whose title and HTML page name travel in the fragment arguments
 * that the create methods build. When the view is created it loads the page into a WebView,
 * preferring a copy in the app's files directory and otherwise using a path built from a string
 * resource. A dismiss listener is kept in a static field shared by all instances, so the latest
 * create call decides which listener every instance calls from onStop. onDestroy clears that field
 * only when it still holds the listener this instance was created with.
 */
package com.evvotec.android.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvotec.android.R;

import java.io.File;

public class InfoDialogFragment extends FullscreenDialogFragment {
    public static final String TAG = InfoDialogFragment.class.getSimpleName();

    /**
     * Static, so the listener given to the last create call applies to every instance until create
     * is called again or the instance it was given with is destroyed.
     */
    private static DialogInterface.OnDismissListener mOnDismissListener;

    /** The listener passed to create for this instance, if any. */
    private DialogInterface.OnDismissListener mOwnListener;


    @Override
    protected int getLayoutId() {
        return R.layout.frag_help_popup;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These keys must match the ones written in create(String, String, OnDismissListener).
        String dialogTitle = getArguments().getString("dialog_title_text");
        String dialogBody = getArguments().getString("dialog_body_text");

        // An empty or missing body returns before the title or the web view is set, so the dialog
        // shows only its inflated layout.
        if (TextUtils.isEmpty(dialogBody)) {
            return;
        }

        TextView textView = (TextView) view.findViewById(R.id.info_dialog_title_view);
        textView.setText(dialogTitle);

        WebView myWebView = (WebView) view.findViewById(R.id.help_info_web_view);
        myWebView.getSettings().setDefaultTextEncodingName("utf-8");
        myWebView.setVisibility(View.VISIBLE);


        // Prefer a downloaded copy of the help page, fall back to the bundled path
        File file;
        final String filepathDownloaded;
        // For example, body "faq" with files directory /data/app/files gives
        // /data/app/files/faq.html.
        filepathDownloaded = getContext().getFilesDir() + "/" + dialogBody + ".html";
        file = new File(filepathDownloaded);
        if (file.exists()) {
            String path = "file://" + filepathDownloaded;
            myWebView.loadUrl(path);
        } else {
            // The resource string is joined directly to the body name and ".html", so any
            // separator must already be part of the resource.
            String path = getResources().getString(R.string.help_content_path) + dialogBody + ".html";
            myWebView.loadUrl(path);
        }

        myWebView.setBackgroundColor(Color.TRANSPARENT);
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop runs whenever the fragment stops, including when the app goes to the background,
        // and each time it calls the shared listener with a null dialog.
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing only when the field still holds this instance's own listener keeps a newer
        // dialog's listener in place when an older dialog is destroyed.
        if (mOwnListener != null && mOnDismissListener == mOwnListener)
            mOnDismissListener = null;
        mOwnListener = null;
    }

    public static InfoDialogFragment create(String title, String body) {
        // Passing null also overwrites, and so clears, any listener left by an earlier create
        // call.
        return create(title, body, null);
    }

    public static InfoDialogFragment create(String title, String body, DialogInterface.OnDismissListener onDismissListener) {
        // The field is set before the instance exists, so any dialog still alive from an earlier
        // create now reports to this listener too.
        mOnDismissListener = onDismissListener;
        Bundle args;
        args = new Bundle();
        args.putString("dialog_title_text", title);
        args.putString("dialog_body_text", body);
        InfoDialogFragment fragment = InfoDialogFragment.create(args);
        fragment.mOwnListener = onDismissListener;
        return fragment;
    }

    public static InfoDialogFragment create(Bundle args) {
        final InfoDialogFragment fragment = new InfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
