/*
 * Hosts the ImpressionsFragment (premasked room pictures in one colour). The fragment builds its
 * controller only once write-storage permission is held, so a granted request (code 1) makes it
 * build the controller again; a denial shows a toast.
 */
package com.evvotec.android.screens.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.premask.ImpressionsFragment;
import com.evvotec.android.utils.CommonUtils;

public class ImpressionsActivity extends BaseActivity {

    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    private ImpressionsFragment impressionsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        impressionsFragment = ImpressionsFragment.create(this);
        addFragment(impressionsFragment, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "Impressions");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                impressionsFragment.initControllers(this);
            } else {
                Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();
            }
        }
    }
}
