/*
 * Hosts the ShareSocialMediaFragment; the fragment's controller reads the network to post to
 * ("Twitter" or "Facebook") from the "selected_share_to_social_media" extra.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.share.ShareSocialMediaFragment;
import com.evvotec.android.utils.CommonUtils;

public class ShareSocialMediaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(new ShareSocialMediaFragment(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "Share " + getIntent().getStringExtra("selected_share_to_social_media"));
    }
}
