package com.evvotec.android.screens.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evvotec.android.R;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.MutablePair;

import java.util.ArrayList;

/**
 * Settles which app id the app runs with (Splash request 1111) and always answers RESULT_OK.
 * Without a stored id the parent id R.string.app_id is stored. Started from the side menu's
 * "switch app", it lists the apps of the "appIds" setting; picking another one clears the colour
 * data and cache and stores its id.
 */
public class GetAppIdsActivity extends Activity {

    private static final String APP_ID = "app_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UserSharedPreferences preferences = UserSharedPreferences.getInstance(getApplicationContext());
        if (preferences.getString(APP_ID).isEmpty()) {
            preferences.putString(APP_ID, getString(R.string.app_id));
        }

        final ArrayList<MutablePair<String, String>> apps = CommonUtils.getAppsList();
        if (!getIntent().getBooleanExtra("StartedFromMenu", false) || apps.size() <= 1) {
            finishWithOk();
            return;
        }

        String[] names = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            names[i] = apps.get(i).second;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_menu_switch_app)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String appId = apps.get(which).first;
                        if (!appId.equals(preferences.getString(APP_ID))) {
                            CommonUtils.clearFandeckDataAndCache(getApplicationContext());
                            preferences.putString(APP_ID, appId);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishWithOk();
                    }
                })
                .show();
    }

    private void finishWithOk() {
        setResult(RESULT_OK);
        finish();
    }
}
