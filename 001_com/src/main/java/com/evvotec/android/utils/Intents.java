package com.evvotec.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.screens.activities.ShareSocialMediaActivity;

import java.io.File;

public class Intents {

    public static final String ACTION_FOR_RESULT = "ACTION_FOR_RESULT";

    public static void startSharingActivity(Context context, String selectedShareText) {
        Intent intent = new Intent(context, ShareSocialMediaActivity.class);
        intent.putExtra("selected_share_to_social_media", selectedShareText);
        context.startActivity(intent);
    }

    public static void sendEmail (Context context, String subject, String address) {
        // The address is the scheme-specific part of the mailto URI, so it becomes the recipient;
        // no EXTRA_TEXT is set.
        Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent2.putExtra(Intent.EXTRA_SUBJECT, subject);

        context.startActivity(Intent.createChooser(intent2, context.getString(R.string.share_to_email_text)));
    }
    /**
     * This function will create an email intent that includes an image attachment.
     * Note: the image is one that has been selected by the user.
     *
     * @param context
     * @param subject The subject of the email
     */
    public static void sendEmailWithAttachment(Context context, String subject) {
        String body = context.getString(R.string.share_email_default_text);
        // Only the first placeholder form "%s" is handled; every occurrence is replaced with the
        // package name, not formatted with String.format.
        if (body.contains("%s")) {
            String packageName = context.getPackageName();
            body = body.replace("%s", packageName);
        }
        sendEmailWithAttachment(context, subject, body);
    }

    /**
     * This function will create an email intent that includes an image attachment.
     * Note: the image is one that has been selected by the user.
     *
     * @param context
     * @param subject The subject of the email
     */
    private static void sendEmailWithAttachment (Context context, String subject, String body) {
        // The attachment comes from the stored share photo; when it is null or not a regular file,
        // the user gets a toast and no intent is sent.
        File photo = CommonUtils.getSelectedSharePhoto(context);
        try {
            if (photo != null && photo.isFile()) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The generic binary type keeps non-mail apps from dominating the chooser less
                // than an image type would; the EXTRA_STREAM content URI carries the data.
                intent.setType("application/octet-stream");

                // The authority must match the provider declared as packageName + ".FileProvider",
                // or getUriForFile throws and the catch below only logs it.
                Uri photoUri = FileProvider.getUriForFile(context, context.getApplicationContext()
                        .getPackageName() + ".FileProvider", photo);

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                intent.putExtra(Intent.EXTRA_TEXT, body);

                context.startActivity(Intent.createChooser(intent,
                        context.getString(R.string.share_to_email_text)));
            } else {
                Toast.makeText(context, context.getString(R.string.share_attachment_text),
                        Toast.LENGTH_LONG).show();
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "sendEmailWithAttachment Exception " + e, e);
        }
    }

    /**
     * This will open a url in a web page on external browser
     * @param context
     * @param url
     */
    public static void openBrowser(Context context, String url) {
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(i);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(context, "You don't have any browser to open a web page!",
                    Toast.LENGTH_LONG).show();
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    public static void callToPhone(Context context, String number) {
        // ACTION_DIAL only fills the dialer and needs no call permission; the number is not
        // encoded, so characters such as "#" change how the tel URI parses.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        try {
            context.startActivity(callIntent);
        } catch(Exception e) {
            Log.i("SpaApp", "Exception " + e, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        // This replaces any action already set on the intent, so the started screen can tell it
        // was opened for a result.
        intent.setAction(Intents.ACTION_FOR_RESULT);
        fragment.startActivityForResult(intent, requestCode);
    }
}
