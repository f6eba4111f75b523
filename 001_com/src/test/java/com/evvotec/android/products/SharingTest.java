/*
 * Drives the share chooser through each of its four targets in one Robolectric test, against the
 * backend that the AppTestSupport.Backend rule provides. A small bitmap is saved as the selected
 * photo first, so every target has an image to work on. The chooser is reopened before each
 * button, since the album pick is shown to finish it. The album target is checked through the
 * content resolver's recorded inserts, mail through the started chooser intent, and the two
 * social-media screens through the toasts their send and login buttons raise.
 */
package com.evvotec.android.products;

import static com.evvotec.android.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.screens.activities.ShareDialogActivity;
import com.evvotec.android.screens.activities.ShareSocialMediaActivity;
import com.evvotec.android.utils.CommonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * A JUnit rule, so the backend is set up around each test method; JUnit requires the field to
     * be public.
     */
    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    @Test
    public void theChooserReachesTheAlbumMailTwitterAndFacebook() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        // A 2x2 ARGB_8888 bitmap built from four colour pixels, saved before the chooser opens so
        // the share targets find a selected photo.
        CommonUtils.saveSelectedPhoto(app(), Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE, Color.GREEN, Color.WHITE}, 2, 2, Bitmap.Config.ARGB_8888));

        Activity chooser = AppTestSupport.open(host, ShareDialogActivity.class, null);
        chooser.findViewById(R.id.albumButton).performClick();
        // Picking the album finishes the chooser at once, which is why each later target opens a
        // fresh one.
        assertTrue(chooser.isFinishing());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app().getContentResolver()).getInsertStatements();
        // Only the last recorded insert is checked, so any earlier inserts don't affect the
        // result; the image must go to the external image collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());

        chooser = AppTestSupport.open(host, ShareDialogActivity.class, null);
        chooser.findViewById(R.id.emailButton).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue; the outer chooser intent
        // carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent mail = shadowOf(app()).getNextStartedActivity();
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        chooser = AppTestSupport.open(host, ShareDialogActivity.class, null);
        chooser.findViewById(R.id.twitterButton).performClick();
        // Waits up to 5000 ms for the social-media screen to come on top; its
        // selected_share_to_social_media extra tells which network it serves.
        ShareSocialMediaActivity twitter = host.runUntilOnTop(ShareSocialMediaActivity.class, 5000);
        assertEquals("Twitter", twitter.getIntent().getStringExtra("selected_share_to_social_media"));
        EditText text = twitter.findViewById(R.id.social_media_body_text);
        // The prefilled post text must contain the app's package name.
        assertTrue(text.getText().toString().contains(app().getPackageName()));
        twitter.findViewById(R.id.social_media_send_btn).performClick();
        // Sending before any login is refused with the login alert toast.
        assertToast(host, R.string.alert_login_to_twitter);
        // the Twitter sign-in stand-in never reaches Twitter: the app reports the failed login
        twitter.findViewById(R.id.social_media_login_logout_btn).performClick();
        assertToast(host, R.string.share_twitter_login_failure);
        twitter.finish();

        chooser = AppTestSupport.open(host, ShareDialogActivity.class, null);
        chooser.findViewById(R.id.facebookButton).performClick();
        ShareSocialMediaActivity facebook = host.runUntilOnTop(ShareSocialMediaActivity.class, 5000);
        assertEquals("Facebook", facebook.getIntent().getStringExtra("selected_share_to_social_media"));
        // the Facebook sign-in stand-in fails; the screen stays logged out and will not send
        facebook.findViewById(R.id.social_media_login_logout_btn).performClick();
        // A condition that is never true makes runUntil simply run the host for 500 ms, so the
        // failed sign-in has time to settle before send is tried.
        host.runUntil(() -> false, 500);
        facebook.findViewById(R.id.social_media_send_btn).performClick();
        assertToast(host, R.string.alert_login_to_facebook);
        // The button still reads the login label, showing the screen stayed logged out.
        assertEquals(app().getString(R.string.button_login),
                ((TextView) facebook.findViewById(R.id.social_media_login_logout_btn)).getText().toString());
    }

    /**
     * Polls through host.runUntil for up to 5000 ms until the latest toast has the string
     * resource's text; on failure the message is the toast actually seen, which is null if none
     * was shown.
     */
    private static void assertToast(AndroidHost host, int message) {
        String expected = app().getString(message);
        assertTrue(ShadowToast.getTextOfLatestToast(), host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

}
