/*
 * Small share chooser for the photo that Colour Replace saved with CommonUtils.saveSelectedPhoto:
 * Twitter and Facebook open the social share screen, email attaches the photo, and the album
 * button stores it in the device's picture gallery. Each choice closes the chooser.
 */
package com.evvotec.android.screens.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.share.ShareView;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.Intents;

import java.io.File;

public class ShareDialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog_activity);
        ShareView shareView = (ShareView) findViewById(R.id.share_view);
        shareView.showAlbumButton();
        shareView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.twitterButton) {
            Intents.startSharingActivity(this, "Twitter");
        } else if (id == R.id.facebookButton) {
            Intents.startSharingActivity(this, "Facebook");
        } else if (id == R.id.emailButton) {
            Intents.sendEmailWithAttachment(this, getString(R.string.share_email_impressions_title));
        } else if (id == R.id.albumButton) {
            File photo = CommonUtils.getSelectedSharePhoto(this);
            try {
                MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeFile(photo.getAbsolutePath()), photo.getName(), null);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        finish();
    }
}
