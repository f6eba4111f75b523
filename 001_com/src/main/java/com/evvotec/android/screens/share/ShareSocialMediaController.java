/*
 * Drives the social-media share screen. It fills the layout with the chosen network's icon,
 * default text and login state, then turns button taps into login, logout or post actions for
 * Facebook or Twitter. The chosen network is read from the activity intent extra
 * selected_share_to_social_media each time it is needed. Login callbacks save credentials through
 * CommonUtils and logout callbacks blank them, and the two background share tasks read them back
 * before posting the message with the selected photo. beforeInitialize must run before initViews,
 * and initViews before initListeners, because each uses fields the step before it sets.
 */
package com.evvotec.android.screens.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomEditText;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.customviews.color.SingleColorView;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.share.facebook.AsyncFacebookRunner;
import com.evvotec.android.screens.share.facebook.DialogError;
import com.evvotec.android.screens.share.facebook.Facebook;
import com.evvotec.android.screens.share.facebook.FacebookError;
import com.evvotec.android.screens.share.twitter.TwitterNew;
import com.evvotec.android.utils.AppConstant;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import twitter4j.conf.PropertyConfiguration;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Registered as the TwitterNew listener, so its afterTwitter callbacks update the button and
 * message text once a Twitter login or logout ends.
 */
public class ShareSocialMediaController extends BaseController implements TwitterNew.TwitterListener {

    /**
     * The first button's label switches between the login and logout strings; the second starts a
     * share task.
     */
    private CustomButton mloginLogoutBtn, mSendBtn;
    /**
     * Message body, prefilled with the network's default text and sent as the post text.
     */
    private CustomEditText mTextBodyEditView;
    private CustomTextView mTopLoginMessageView;
    /**
     * Built with the Facebook app id; its token and expiry are loaded from storage just before
     * each post.
     */
    private Facebook mFacebook;
    private TwitterNew mTwitterNew;
    private UserSharedPreferences mSharedPreferences;
    private ShareSocialMediaFragment mShareSocialMediaFragment;
    /**
     * Activity context, set in initViews and used for the default strings and the out-of-memory
     * toast.
     */
    private Context context;

    public ShareSocialMediaController(BaseFragment fragment) {
        super(fragment);

        // permitAll lifts every StrictMode check on the calling thread, disk and network checks
        // included.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void beforeInitialize(BaseFragment fragment) {
        // The cast requires the fragment to be a ShareSocialMediaFragment; initViews reaches every
        // view through this field's mRoot.
        mShareSocialMediaFragment = (ShareSocialMediaFragment) fragment;
    }

    @Override
    public void initViews(BaseFragment fragment) {

        SingleColorView mLayoutColorView = (SingleColorView) mShareSocialMediaFragment.mRoot.findViewById(R.id.share_top_layout_view);
        // 0xFFFFFF: white
        mLayoutColorView.setColorForView(16777215);

        context = fragment.getActivity();

        // Fixed at false for TwitterNew; the screen's own Twitter login state comes from
        // CommonUtils.isTwitterLogin below.
        boolean isTwitterLogin = false;

        mTwitterNew = new TwitterNew(mShareSocialMediaFragment.getActivity(), this, isTwitterLogin);

        mFacebook = new Facebook(mShareSocialMediaFragment.getActivity().getResources().getString(R.string.facebook_app_id));

        // These lookups need the layout in mRoot to hold these ids, or the casts and later calls
        // fail.
        mloginLogoutBtn = (CustomButton) mShareSocialMediaFragment.mRoot.findViewById(R.id.social_media_login_logout_btn);
        mSendBtn = (CustomButton) mShareSocialMediaFragment.mRoot.findViewById(R.id.social_media_send_btn);

        mTextBodyEditView = (CustomEditText) mShareSocialMediaFragment.mRoot.findViewById(R.id.social_media_body_text);
        mTopLoginMessageView = (CustomTextView) mShareSocialMediaFragment.mRoot.findViewById(R.id.social_media_top_message_view);

        mSharedPreferences = UserSharedPreferences.getInstance(mShareSocialMediaFragment.getActivity());

        // Only the exact string Twitter selects the Twitter layout; any other value, null
        // included, gets the Facebook layout.
        String selectedSocialMediaName = getSelectedSocialMediaName();

        String base = "";

        if (selectedSocialMediaName != null && selectedSocialMediaName.equals("Twitter")) {
            ImageView twitterIcon = (ImageView) mShareSocialMediaFragment.mRoot.findViewById(R.id.selected_social_media_iv);
            // The selected network's icon is set as the background of the shared icon view.
            twitterIcon.setBackground(ResourcesCompat.getDrawable(mShareSocialMediaFragment.getResources(), R.drawable.twitter_icon, null));

            // When not logged in, the button keeps its current label and only the prompt text
            // changes.
            if (CommonUtils.isTwitterLogin(mShareSocialMediaFragment.getActivity())) {
                mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_logout));
                mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_message_post_on_twitter));
            } else {
                mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_login_message_for_twitter));
            }

            base = context.getString(R.string.share_twitter_default_text);
            // Every %s is replaced with the app package name, so a text of "Get it: %s" becomes
            // "Get it: " followed by the package name; text without %s is used unchanged.
            if (base.contains("%s")) {
                base = base.replace("%s", context.getPackageName());
            }
            mTextBodyEditView.setText(base);
        } else {
            // A Facebook user who is not logged in gets no prompt text set here, unlike the
            // Twitter branch.
            if (CommonUtils.isFacebookLogin(mShareSocialMediaFragment.getActivity())) {
                mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_logout));
                mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_message_post_on_facebook));
            }

            base = context.getString(R.string.share_facebook_default_text);
            if (base.contains("%s")) {
                base = base.replace("%s", context.getPackageName());
            }
            mTextBodyEditView.setText(base);
        }
    }

    @Override
    public void afterInitViews() {
    }

    @Override
    public void initListeners() {
        mloginLogoutBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity, so only these two buttons react; any other view is
        // ignored.
        if (view == mloginLogoutBtn) {
            String selectedSocialMediaName = getSelectedSocialMediaName();
            // Any name other than Facebook, ignoring case, takes the Twitter path, including a
            // null name.
            if (selectedSocialMediaName != null && selectedSocialMediaName.equalsIgnoreCase("Facebook")) {
                if (CommonUtils.isFacebookLogin(mShareSocialMediaFragment.getActivity())) {
                    logoutToFacebook();
                } else {
                    loginToFacebook();
                }
            } else {
                // Hands the stored token and secret to TwitterNew; both the logged-in and
                // logged-out Twitter cases go through this single call.
                mTwitterNew.TwitterConnect(mSharedPreferences.getString(UserSharedPreferences.TWITTER_ACCESS_TOKEN), mSharedPreferences.getString(UserSharedPreferences.TWITTER_SECRET));
            }
        } else if (view == mSendBtn) {
            String selectedSocialMediaName = getSelectedSocialMediaName();
            if (selectedSocialMediaName != null && selectedSocialMediaName.equalsIgnoreCase("Facebook")) {
                if (CommonUtils.isFacebookLogin(mShareSocialMediaFragment.getActivity())) {
                    // An AsyncTask can be executed only once, so each tap builds a new task.
                    ShareMessagesAndPhotoTOFacebookTask shareMessagesAndPhotoTOFacebookTask = new ShareMessagesAndPhotoTOFacebookTask();
                    shareMessagesAndPhotoTOFacebookTask.execute(mTextBodyEditView.getText().toString());
                } else {
                    showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_login_to_facebook));
                }
            } else {
                if (CommonUtils.isTwitterLogin(mShareSocialMediaFragment.getActivity())) {
                    // The length is checked on the trimmed text, but the untrimmed text is posted:
                    // 138 characters plus 5 trailing spaces counts as 138 and passes.
                    int maxLength = 140;
                    if (mTextBodyEditView.getText().toString().trim().length() <= maxLength) {
                        ShareMessagesAndPhotoTOTwitterTask shareMessagesAndPhotoTOTwitterTask = new ShareMessagesAndPhotoTOTwitterTask();
                        shareMessagesAndPhotoTOTwitterTask.execute(mTextBodyEditView.getText().toString());
                    } else {
                        // Over the limit, nothing is sent and only the warning toast shows.
                        showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_tweet_max_charater));
                    }
                } else {
                    showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_login_to_twitter));
                }
            }
        }
    }

    //--------------------Private Methods-------------------//

    private String getSelectedSocialMediaName() {
        // The extra is read again on each call from the hosting activity's intent, not cached in a
        // field.
        Bundle bundle = mShareSocialMediaFragment.getActivity().getIntent().getExtras();
        String mSelectedSocialMediaName = bundle.getString("selected_share_to_social_media");
        return mSelectedSocialMediaName;
    }


    @Override
    public void afterTwitterLogin(boolean status, String accessToken, String accessTokenSecret, String userFrom, String userId) {
        // On success the token pair is saved, so later isTwitterLogin checks and the Twitter task
        // see it; on failure nothing is stored.
        if (status) {
            CommonUtils.saveTwitterCredential(mShareSocialMediaFragment.getActivity(), accessToken, accessTokenSecret);
            mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_logout));
            mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_message_post_on_twitter));
        } else {
            showToastMessage(mShareSocialMediaFragment.getString(R.string.share_twitter_login_failure));
        }
    }

    @Override
    public void afterTwitterLogout(boolean status) {
        // Blanks the stored credentials whatever the status value, returning the screen to its
        // logged-out Twitter state.
        CommonUtils.saveTwitterCredential(mShareSocialMediaFragment.getActivity(), "", "");
        mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_login));
        mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_login_message_for_twitter));
    }

    @Override
    public void afterTwitterMessagePost(boolean status) {

    }

    /*
     * Login to facebook
     */
    private void loginToFacebook() {
        // Login Facebook
        mFacebook.authorize(mShareSocialMediaFragment.getActivity(), AppConstant.FACEBOOK_PERMISSIONS, -1, new FacebookLoginDialogListener());
    }

    /*
     * Logout from facebook
     */
    private void logoutToFacebook() {
        // The progress bar shown here is hidden in FacebookLogoutListener.onComplete.
        CustomProgressbar.showProgressBar(mShareSocialMediaFragment.getActivity(), false);
        new AsyncFacebookRunner(mFacebook).logout(mShareSocialMediaFragment.getActivity(), new FacebookLogoutListener());
    }

    /*
     * Login Listener
     */
    private class FacebookLoginDialogListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // Saves the token and expiry that mFacebook holds after authorize; the Facebook share
            // task reads them back before posting.
            String accessToken = mFacebook.getAccessToken();
            CommonUtils.saveFacebookCredential(mShareSocialMediaFragment.getActivity(), accessToken, mFacebook.getAccessExpires());
            // Views are updated through runOnUiThread, which works from whichever thread the
            // callback arrives on.
            mShareSocialMediaFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_message_post_on_facebook));
                    mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_logout));
                }
            });
        }

        @Override
        public void onFacebookError(FacebookError error) {
        }

        @Override
        public void onError(DialogError e) {
        }

        @Override
        public void onCancel() {
        }
    }

    /*
     * Logout Listener
     */
    private class FacebookLogoutListener implements AsyncFacebookRunner.RequestListener {
        @Override
        public void onComplete(String response, Object state) {
            CustomProgressbar.hideProgressBar();
            // Overwrites the stored token with an empty string and the expiry with 0.
            CommonUtils.saveFacebookCredential(mShareSocialMediaFragment.getActivity(), "", 0L);
            mShareSocialMediaFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_login_message_for_facebook));
                    mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_login));
                }
            });
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
        }

        @Override
        public void onIOException(IOException e, Object state) {
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
        }
    }

    /**
     * Posts the message and the selected photo to Facebook off the UI thread, then reports the
     * outcome by toast.
     */
    private class ShareMessagesAndPhotoTOFacebookTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(mShareSocialMediaFragment.getActivity(), false);
        }

        @Override
        protected String doInBackground(String... messages) {
            // Without an existing photo file nothing is sent, and the empty result makes
            // onPostExecute report failure.
            File attachmentImage = CommonUtils.getSelectedSharePhoto(mShareSocialMediaFragment.getActivity());
            String responseString = "";
            if (attachmentImage != null && attachmentImage.isFile()) {
                try {
                    // Decodes the full image into memory, which is why OutOfMemoryError is caught
                    // below.
                    Bitmap actualBitmap = BitmapFactory.decodeFile(attachmentImage.getPath());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encodes the decoded image as JPEG at quality 100, whatever its source
                    // format, to send as raw bytes.
                    actualBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byte_arr = stream.toByteArray();
                    Bundle params = new Bundle();
                    params.putByteArray(HttpConstants.PHOTO, byte_arr);
                    params.putString(HttpConstants.MESSAGE, messages[0]);
                    try {
                        // Token and expiry are loaded from storage on every post, so a login saved
                        // earlier by FacebookLoginDialogListener is used.
                        mFacebook.setAccessToken(UserSharedPreferences.getInstance(mShareSocialMediaFragment.getActivity()).getString(UserSharedPreferences.FACEBOOK_ACCESS_TOKEN));
                        mFacebook.setAccessExpires(UserSharedPreferences.getInstance(mShareSocialMediaFragment.getActivity()).getLong(UserSharedPreferences.FACEBOOK_EXPIRES));
                        responseString = mFacebook.request(HttpConstants.SHARE_REQUEST, params, HttpConstants.POST);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // ERROR marks a failed request so onPostExecute can tell it apart from a
                        // real response.
                        responseString = HttpConstants.ERROR;
                        e.printStackTrace();
                    }

                } catch (OutOfMemoryError e) {
                    // After an out-of-memory error the result stays empty, so failure is reported.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    CommonUtils.showOutOfMemoryToast(context);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            CustomProgressbar.hideProgressBar();
            // Success requires a response that is non-empty and not ERROR; an empty string or
            // ERROR both show the not-sent toast.
            if (!response.equals(HttpConstants.ERROR) && response.length() > 0) {
                showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_messages_send_to_facebook));
            } else {
                showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_messages_not_send_to_facebook));
            }
        }
    }

    /**
     * Uploads the selected photo with the message to Twitter through twitter4j's image upload, off
     * the UI thread.
     */
    private class ShareMessagesAndPhotoTOTwitterTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(mShareSocialMediaFragment.getActivity(), false);
        }

        @Override
        protected String doInBackground(String... messages) {
            String response = "";
            try {
                MediaProvider mediaProvider = MediaProvider.TWITTER;

                // firstly you'll need to know your access token and secret token
                String accessToken = mSharedPreferences.getString(UserSharedPreferences.TWITTER_ACCESS_TOKEN);
                String secretToken = mSharedPreferences.getString(UserSharedPreferences.TWITTER_SECRET);

                // PropertyConfiguration reads these keys: the user's token pair from storage and
                // the app's consumer key pair from TwitterNew.
                Properties conf = new Properties();
                conf.put("media.provider", mediaProvider);
                conf.put("oauth.accessToken", accessToken);
                conf.put("oauth.accessTokenSecret", secretToken);
                conf.put("oauth.consumerKey", TwitterNew.TWITTER_CONSUMER_KEY);
                conf.put("oauth.consumerSecret", TwitterNew.TWITTER_CONSUMER_SECRET);

                // The factory and uploader are built from this configuration, so the tokens must
                // already be stored when the task runs.
                PropertyConfiguration configuration = new PropertyConfiguration(conf);

                // create a factory that will tweet the photo
                ImageUploadFactory factory = new ImageUploadFactory(configuration);

                // get the uploader instance for twitter mediaType
                ImageUpload imageUpload = factory.getInstance(mediaProvider);

                // upload the image and text
                File attachmentImage = CommonUtils.getSelectedSharePhoto(mShareSocialMediaFragment.getActivity());
                if (attachmentImage != null && attachmentImage.isFile()) {
                    // Returns the upload's response; a missing photo file or any exception falls
                    // through to the empty result.
                    response = imageUpload.upload(attachmentImage, messages[0]);
                    return response;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            CustomProgressbar.hideProgressBar();

            // Any non-empty response counts as sent; an empty one shows the not-sent toast.
            if (response.length() > 0) {
                showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_messages_send_to_twitter));
            } else {
                showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_messages_not_send_to_twitter));
            }
        }
    }

    /**
     * Shows a long toast through runOnUiThread, so it works from any thread; nothing shows if the
     * fragment or its activity is gone.
     */
    private void showToastMessage(final String messages) {
        if (mShareSocialMediaFragment != null && mShareSocialMediaFragment.getActivity() != null) {
            mShareSocialMediaFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mShareSocialMediaFragment.getActivity(), messages, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
