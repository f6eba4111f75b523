/*
 * Runs Twitter login, logout and tweet posting through the twitterapime library and reports each
 * outcome to a TwitterListener. The constructor loads the consumer key and secret from resources
 * into static fields. Unless the instance is built only for posting, it also sets up a title-less
 * dialog holding a WebView, wrapped for the OAuth flow with this object as the listener.
 * TwitterConnect either checks stored tokens in a background task or shows the dialog and starts
 * the login. The wrapper then calls onAuthorize, onAccessDenied or onFail, each of which dismisses
 * the dialog if it is showing and reports to afterTwitterLogin. Posting and logout run in
 * AsyncTasks that show a progress bar while they work, and every path rebuilds the shared
 * credential and userAccountManager fields from the token it was given.
 */
package com.evvotec.android.screens.share.twitter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.twitterapime.rest.Credential;
import com.twitterapime.rest.TweetER;
import com.twitterapime.rest.UserAccountManager;
import com.twitterapime.search.LimitExceededException;
import com.twitterapime.search.Tweet;
import com.twitterapime.xauth.Token;
import com.twitterapime.xauth.ui.OAuthDialogListener;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.screens.share.WebViewOAuthDialogWrapper;
import com.evvotec.android.webservice.HttpConstants;

import java.io.IOException;

public class TwitterNew implements OAuthDialogListener {
	public static String TWITTER_CONSUMER_KEY = "";
	public static String TWITTER_CONSUMER_SECRET = "";
	public static String TWITTER_CALLBACK_URL = "http://localhost.com/x-oauth-mobile-success/";

	/**
	 * Shared and overwritten by onAuthorize, isAlreadyLogin and the post and logout tasks, so
	 * these fields hold whichever token was used last.
	 */
	private UserAccountManager userAccountManager;
	private Credential credential;

	public interface TwitterListener {
		/**
		 * Failed logins pass false and null for both tokens, the user name and the photo URI.
		 */
		public void afterTwitterLogin(boolean isSuccess, String accessToken,
				String accessSecret, String uName, String userPhoto);

		public void afterTwitterMessagePost(boolean isPostSuccess);

		public void afterTwitterLogout(boolean isLogoutSuccess);
	}

	TwitterListener mTwitterListener;

	private Context mActivity;
	Dialog mDialog;
	WebViewOAuthDialogWrapper pageWrapper;

	public TwitterNew(Context ctx, TwitterListener listener,
			boolean onlyForTwitPost) {

		this.mActivity = ctx;
		this.mTwitterListener = listener;

		// The consumer key and secret are static and read by every instance, post-only ones
		// included.
		TWITTER_CONSUMER_KEY = mActivity.getResources().getString(
				R.string.twitter_consumer_key);
		TWITTER_CONSUMER_SECRET = mActivity.getResources().getString(
				R.string.twitter_consumer_secret);
		if (!onlyForTwitPost) {
			WebView mWebView = new WebView(mActivity);

			mWebView.setVerticalScrollBarEnabled(true);
			mWebView.setWebChromeClient(new WebChromeClient() {
				// Ensures the progress bar is shown only once per page load, and lets it show
				// again after progress reaches 100 and hides it.
				boolean progressbarIsVisible = false;

				@Override
				public void onProgressChanged(WebView view, int progress) {
					super.onProgressChanged(view, progress);
					Log.e("Progress", "" + progress);
					if (progress == 100) {
						CustomProgressbar.hideProgressBar();
						progressbarIsVisible = false;
					} else {
						if (!progressbarIsVisible) {
							CustomProgressbar.showProgressBar(mActivity, false);
							progressbarIsVisible = true;
						}
					}
				}
			});

			mDialog = new Dialog(mActivity);
			// Android requires window features to be requested before content is set, so this call
			// must come before setContentView.
			mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(mWebView);

			pageWrapper = new WebViewOAuthDialogWrapper(mWebView);

			pageWrapper.setConsumerKey(TWITTER_CONSUMER_KEY);
			pageWrapper.setConsumerSecret(TWITTER_CONSUMER_SECRET);
			pageWrapper.setCallbackUrl(TWITTER_CALLBACK_URL);
			pageWrapper.setOAuthListener(this);
			pageWrapper.setEnableCustomResultPages(true);
			pageWrapper.setCustomDeniedPageHtml("");
			pageWrapper.setCustomErrorPageHtml("");
			pageWrapper.setCustomSuccessPageHtml("");
		}
	}

	public void TwitterConnect(String oauthToken, String oauthTokenSecret) {
		// Empty or null stored tokens fall through to a fresh login. Stored tokens are verified off
		// the main thread: a live session is logged out, and tokens that no longer verify come back
		// here empty for a fresh login.
		if (oauthToken != null && oauthToken.length() > 0
				&& oauthTokenSecret != null && oauthTokenSecret.length() > 0) {
			new CheckLoginTask().execute(oauthToken, oauthTokenSecret);
		} else {
			// This branch needs mDialog and pageWrapper, which exist only when the constructor got
			// onlyForTwitPost set to false.
			mDialog.show();
			try {
				pageWrapper.login();
			} catch (Exception e) {
				// If login cannot start, the dialog is closed and a failed login is reported, the
				// same outcome the wrapper callbacks give.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mTwitterListener.afterTwitterLogin(false, null, null, null, null);
			}

		}

	}

	@Override
	public void onAccessDenied(String error) {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mTwitterListener.afterTwitterLogin(false, null, null, null, null);

	}

	@Override
	public void onAuthorize(Token token) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Pairs the authorized token with the static consumer key and secret, so the constructor
		// must have loaded them first.
		credential = new Credential(TWITTER_CONSUMER_KEY,
				TWITTER_CONSUMER_SECRET, token);
		userAccountManager = UserAccountManager.getInstance(credential);
		Log.e("Twitter user", token.getUsername());

		try {

			// Fails with an exception if the manager has no "verified" field
			userAccountManager.getClass().getDeclaredField("verified");
			if (userAccountManager.verifyCredential()) {

				// After a successful verification, the user account supplies the name and mini
				// picture URI that go out with the token and secret.
				mTwitterListener.afterTwitterLogin(true, token.getToken(),
						token.getSecret(), userAccountManager.getUserAccount()
								.getString("USERACCOUNT_NAME"),
						userAccountManager.getUserAccount().getString(
								"USERACCOUNT_PICTURE_URI_MINI"));
			} else {
				mTwitterListener.afterTwitterLogin(false, null, null, null,
						null);
			}

		} catch (Exception e) {
			// Any exception here, including a missing field, ends as a failed login rather than
			// propagating.
			e.printStackTrace();
			mTwitterListener.afterTwitterLogin(false, null, null, null, null);
		}

	}

	@Override
	public void onFail(String error, String description) {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mTwitterListener.afterTwitterLogin(false, null, null, null, null);

	}

	/**
	 * Expects params in order token, secret.
	 */
	private class CheckLoginTask extends AsyncTask<String, Void, Boolean> {
		private String[] tokens;

		@Override
		protected Boolean doInBackground(String... params) {
			// Kept so that onPostExecute, which AsyncTask runs on the main thread after
			// doInBackground finishes, can pass the same tokens on to logout.
			tokens = params;
			return isAlreadyLogin(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean loggedIn) {
			if (loggedIn) {
				logOutTwitter(tokens[0], tokens[1]);
			} else {
				TwitterConnect(null, null);
			}
		}
	}

	/**
	 * Check whether the given token and secret are still valid credentials
	 * for twitter
	 * */
	public boolean isAlreadyLogin(String oauthToken, String oauthTokenSecret) {
		// Network call on the caller's thread, a background one in TwitterConnect; any exception
		// counts as not logged in.
		Token token = new Token(oauthToken, oauthTokenSecret);
		credential = new Credential(TWITTER_CONSUMER_KEY,
				TWITTER_CONSUMER_SECRET, token);
		userAccountManager = UserAccountManager.getInstance(credential);
		try {
			return userAccountManager.verifyCredential();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private class SendMessageToTwitterkTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			CustomProgressbar.showProgressBar(mActivity, false);
		}

		@Override
		protected String doInBackground(String... params) {
			String status = "";
			// The parameters arrive in the order sendTweet passes them: token, secret, message.
			Token token = new Token(params[0], params[1]);
			credential = new Credential(TWITTER_CONSUMER_KEY,
					TWITTER_CONSUMER_SECRET, token);
			userAccountManager = UserAccountManager.getInstance(credential);

			try {
				// A credential that no longer verifies is reported as a failed post without trying
				// to tweet.
				if (userAccountManager.verifyCredential()) {
					TweetER tweeter = TweetER.getInstance(userAccountManager);
					Tweet tweet = new Tweet(params[2]);
					tweeter.post(tweet);
				} else {
					status = HttpConstants.ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();

				status = HttpConstants.ERROR;
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			CustomProgressbar.hideProgressBar();
			// Any result other than HttpConstants.ERROR counts as success, and the progress bar is
			// hidden before the listener runs.
			if (result.equals(HttpConstants.ERROR)) {
				mTwitterListener.afterTwitterMessagePost(false);
			} else {
				mTwitterListener.afterTwitterMessagePost(true);
			}
		}
	}

	public void sendTweet(String oauthToken, String oauthTokenSecret,
			String message) {

		// Returns at once; the outcome reaches afterTwitterMessagePost on the main thread.
		new SendMessageToTwitterkTask().execute(oauthToken, oauthTokenSecret,
				message);

	}

	private class LogoutTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			CustomProgressbar.showProgressBar(mActivity, false);
		}

		@Override
		protected String doInBackground(String... params) {
			String status = "";
			Token token = new Token(params[0], params[1]);
			credential = new Credential(TWITTER_CONSUMER_KEY,
					TWITTER_CONSUMER_SECRET, token);
			userAccountManager = UserAccountManager.getInstance(credential);

			try {
				// Only IOException and LimitExceededException are mapped to HttpConstants.ERROR
				// here.
				userAccountManager.signOut();
			} catch (IOException e) {
				e.printStackTrace();
				status = HttpConstants.ERROR;
			} catch (LimitExceededException e) {
				e.printStackTrace();
				status = HttpConstants.ERROR;
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			CustomProgressbar.hideProgressBar();
			// As with posting, any status other than HttpConstants.ERROR is reported as a
			// successful logout.
			if (result.equals(HttpConstants.ERROR)) {
				mTwitterListener.afterTwitterLogout(false);
			} else {
				mTwitterListener.afterTwitterLogout(true);
			}
		}
	}

	/**
	 * Called from CheckLoginTask when the stored tokens still verify, so in that case
	 * TwitterConnect ends in afterTwitterLogout instead of afterTwitterLogin.
	 */
	private void logOutTwitter(String oauthToken, String oauthTokenSecret) {
		new LogoutTask().execute(oauthToken, oauthTokenSecret);
	}
}
