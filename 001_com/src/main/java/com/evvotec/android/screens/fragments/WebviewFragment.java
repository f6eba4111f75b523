/*
 * Shows a web page inside a WebView hosted by a fragment. create records the URL both in the
 * fragment's argument bundle and in static fields. onViewCreated then finds the WebView in
 * frag_webview, enables JavaScript and DOM storage, and loads the URL only when CommonUtils
 * reports a network; otherwise it shows a connection alert. onBackPressed lets the caller walk
 * back through the page history before leaving.
 */
package com.evvotec.android.screens.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvotec.android.R;
import com.evvotec.android.utils.CommonUtils;

public class WebviewFragment extends BaseFragment {
    private static Context context;
    private static String url;
    private static final String ARG_URL = "url";
    private WebView webView;

    public static WebviewFragment create(Context context, String url)
    {
        WebviewFragment.context = context;
        WebviewFragment.url = url;

        WebviewFragment fragment = new WebviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_webview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (WebView) view.findViewById(R.id.webView);
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            // The bundled argument wins; the static url is read only when the fragment has no
            // arguments, for example one built without create.
            webView.loadUrl(getArguments() != null ? getArguments().getString(ARG_URL) : url);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                }
            });
        } else {
            showNoInternetAlert();

        }
    }

    /**
     * Returns false after stepping back one page and true when the WebView has no history left.
     * webView is assigned only in onViewCreated, so calling this before the view exists throws.
     */
    public boolean onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
            return false;
        } else {
            return true;
        }

    }

    private void showNoInternetAlert() {
        AlertDialog alertDialog = CommonUtils.createAlertDialog(getActivity(), null, getString(R.string.bad_connection), null , null, null);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        alertDialog.show();
    }
}
