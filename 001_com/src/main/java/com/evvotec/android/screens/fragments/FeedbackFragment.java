/*
 * Feedback form with email and message fields. Cancel clears both fields, and done starts a
 * background task that sends them with device and app version details. The task reads the fields
 * on the UI thread and builds the info string in the background, then toasts whatever string the
 * web service returns. While the fragment is started, the toolbar home button acts as back and
 * pops it off the back stack; onStop restores the normal home button.
 */
package com.evvotec.android.screens.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.WebServiceManager;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener
{
	public static FeedbackFragment create(final Activity activity)
	{
		// Logs the analytics screen name when the fragment is created, not when it is shown.
		CommonUtils.sendScreenNameToAnalytics(activity, "Feedback");
		return new FeedbackFragment();
	}

	private EditText mEmail;
	private EditText mFeedback;

	@Override
	protected int getLayoutId()
	{
		return R.layout.frag_feedback;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mEmail = (EditText) findView(R.id.email);
		mFeedback = (EditText) findView(R.id.feedback);
		findView(R.id.cancel_btn).setOnClickListener(this);
		findView(R.id.done_btn).setOnClickListener(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		getBaseActivity().showHomeAsBack(new BaseActivity.BackListener()
		{
			@Override
			public void onBack()
			{
				try
				{
					// The pop runs only while the fragment is attached; any failure is recorded
					// rather than thrown.
					if (isAdded()) {
						try {
							getParentFragmentManager().popBackStack();
						} catch (Exception ex) {
							FirebaseCrashlytics.getInstance().recordException(ex);
						}
					}
				}
				catch (Exception ex)
				{
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}
		});
	}

	@Override
	public void onStop()
	{
		super.onStop();
		getBaseActivity().showHomeAsNormal();
	}

	@Override
	public void onClick(final View view)
	{
		final int id = view.getId();
		if(R.id.cancel_btn == id)
		{
			mEmail.setText("");
			mFeedback.setText("");
		}
		else if(R.id.done_btn == id)
		{
			new SendFeedBackTask().execute();
		}
	}

	private class SendFeedBackTask extends AsyncTask<Void, Void, String>
	{
		private String email;

		private String feedback;

		private Activity activity;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Activity and field text are captured here on the UI thread, because doInBackground
			// cannot touch the views.
			activity = getActivity();
			email = mEmail.getText().toString();
			feedback = mFeedback.getText().toString();
			CustomProgressbar.showProgressBar(getActivity(), false);
		}

		@Override
		protected String doInBackground(final Void... params)
		{
			String version;
			try
			{
				final PackageInfo pInfo = activity.getPackageManager()
						.getPackageInfo(activity.getPackageName(), 0);
				version = pInfo.versionName;
			}
			catch (final PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				// A fixed version string is reported if the app's own package lookup fails.
				version = "1.2.11";
			}
			// Produces "Android <release> <model> build <version>" to send with the feedback.
			final String osInfo = "Android " + android.os.Build.VERSION.RELEASE
					+ " " + android.os.Build.MODEL + " build " + version;
			return WebServiceManager.getInstance(activity).sendFeedBack(
					email, feedback, osInfo);
		}

		@Override
		protected void onPostExecute(final String s)
		{
			super.onPostExecute(s);
			// The toast is skipped if the fragment has detached, but the progress bar is always
			// hidden.
			if (getActivity() != null)
			{
				Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
			}
			CustomProgressbar.hideProgressBar();
		}
	}
}
