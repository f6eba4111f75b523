/*
 * Hosts a WebviewFragment showing the page in the "url" extra; the "screenName" extra names the
 * screen for analytics. Back steps back through the page history before leaving the activity.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fragments.WebviewFragment;
import com.evvotec.android.utils.CommonUtils;

public class WebviewActivity extends BaseActivity {

    private WebviewFragment webviewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webviewFragment = WebviewFragment.create(this, getIntent().getStringExtra("url"));
        addFragment(webviewFragment, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        String screenName = getIntent().getStringExtra("screenName");
        CommonUtils.sendScreenNameToAnalytics(this, screenName != null ? screenName : "Webview");
    }

    @Override
    public void onBackPressed() {
        if (webviewFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
