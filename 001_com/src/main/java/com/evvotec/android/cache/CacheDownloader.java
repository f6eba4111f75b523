/*
 * Base for background cache refreshes: a subclass supplies downloadInBackground and sets a
 * preferences name that keys its stored last-download date. download runs only when checkDownload
 * allows it, meaning more than 24 hours since the last successful run, or at any time while
 * showLog is on. It then runs downloadRunnable on a minimum-priority thread and posts the result
 * to the main looper, where downloadRunnableResult saves the start time on success and reports
 * timings to analytics. The timing limits and tracing switch come from the shared "WhiteLabel"
 * preferences, and the per-instance timing fields are written by both the worker thread and the
 * main thread.
 */
package com.evvotec.android.cache;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.activities.SplashActivity;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.FileUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class CacheDownloader {
	/**
	 * Key for the stored last-download date. It must be set before download, because checkDownload
	 * reads it straight away.
	 */
	private String downloaderPreferencesName;

	/**
	 * downloadRunnable sets this to true at the start of every run, and the traceAll event is sent
	 * only if it is false when the result is handled.
	 */
	private boolean contentsIsEmpty = false;

	/**
	 * Delay before the one-shot watchdog report. Zero or less means no timer is started.
	 */
	private int absoluteDownloadTimeInSeconds = 0;
	/**
	 * Limit checked when a result is handled. Zero or less turns the check off.
	 */
	private int allowedDownloadTimeInSeconds = 0;

	private Handler handler;
	private Thread thread;

	/**
	 * Wall-clock milliseconds taken when the worker starts. It is also the value saved as the last
	 * download date, so the next 24-hour window counts from the start of the run.
	 */
	private long downloadStartDate;
	private long downloadEndDate;

	private Timer timer;

	/**
	 * Static, so switching it on affects every downloader: it forces downloads and enables all the
	 * logging.
	 */
	public static boolean showLog = false;

	/**
	 * Static initialisers run when the class is first loaded, so WhiteLabelApplication.onCreate
	 * must already have set the instance; otherwise getSharedPreferences throws and the class
	 * fails to initialise.
	 */
	public static SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();
	public static WhiteLabelApplication instance = WhiteLabelApplication.getInstance();

	public void setDownloaderPreferencesName(String downloaderPreferencesName) {
		this.downloaderPreferencesName = downloaderPreferencesName;
	}

	public String getDownloaderPreferencesName() {
		return downloaderPreferencesName;
	}

	private Date getLastDownloadDateAsDate() {
		return new Date(CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()));
	}

	public boolean checkDownload() {
		// With logging enabled, downloads always run regardless of the last download date
		if (showLog) {
			return true;
		} else {
			// Downloads from web if date exceeds 24 hours
			long timeDiff = new Date().getTime()-getLastDownloadDateAsDate().getTime();
			// 24 * 60 * 60 * 1000 = 86,400,000 ms. A last success 23 hours ago gives 82,800,000,
			// which returns false and skips the run; exactly 24 hours also fails, because the test
			// is strict.
			boolean timeGreaterDay = timeDiff > 24 * 60 * 60 * 1000;
			return timeGreaterDay;
		}
	}

	/**
	 * Runs on the thread that download creates, never on the main thread.
	 */
	Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			if (showLog) {
				Log.i("SpaApp", "CacheDownloader onPreExecute " + getDownloaderPreferencesName());
			}

			// Reset at the start of every run so a previous run's value cannot affect this run's
			// tracing decision.
			setContentsIsEmpty(true);
			downloadStartDate = new Date().getTime();

			if (showLog) {
				Log.i("SpaApp", "CacheDownloader downloaddate timestamp  " + getDownloaderPreferencesName() + " " + downloadStartDate + " " + CommonUtils.getDownloadDateTimeStamp(downloadStartDate));
				// This checkDownload call only feeds the log; it returns true here because showLog
				// is on.
				Log.i("SpaApp", "Cachedownloader checkdownload           " + getDownloaderPreferencesName() + " " + checkDownload());
				Log.i("SpaApp", "Cachedownloader lastdownload timestamp  " + getDownloaderPreferencesName() + " " + CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName()));
			}

			// For example, a setting of 30 schedules the report after 30,000 ms. The timer only
			// reports; it does not stop the download.
			if (absoluteDownloadTimeInSeconds > 0) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						absoluteDownloadTimeInSecondsReached();
					}
				}, absoluteDownloadTimeInSeconds * 1000);

				if (showLog) {
					Log.i("SpaApp", "CacheDownloader Timer started " + getDownloaderPreferencesName());
				}
			}
			// Blocks this worker thread until the subclass finishes.
			boolean result = downloadInBackground();
			// The result is sent through the main-looper handler, so all result handling happens
			// on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadRunnableResult(result);
				}
			});
		}
	};

	public void download() {

		// When the last success is too recent, no handler, thread or timer is created.
		if (!checkDownload()) {
			return;
		}
		// Created on each call with the main looper, so results reach the main thread whichever
		// thread called download.
		handler = new Handler(Looper.getMainLooper());
		thread = new Thread(downloadRunnable);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();

		if (prefs.contains("absoluteDownloadTimeInSeconds")) {
			String absoluteDownloadTimeInSecondsString = prefs.getString("absoluteDownloadTimeInSeconds", "");
			// An empty value keeps the previous setting, and a non-numeric value makes parseInt
			// throw NumberFormatException.
			if (!(absoluteDownloadTimeInSecondsString.equals(""))) {
				absoluteDownloadTimeInSeconds = Integer.parseInt(absoluteDownloadTimeInSecondsString);
			}
		}
	}

	private class DownLoadTask extends AsyncTask<Void, Void, Boolean> {
		long downloadStartDate;
		long downloadEndDate;

		Timer timer;

		@Override
		protected void onPreExecute() {
			if (showLog) {
				Log.i("SpaApp", "CacheDownloader onPreExecute " + getDownloaderPreferencesName());
			}
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			setContentsIsEmpty(true);
			downloadStartDate = new Date().getTime();

			if (showLog) {
				Log.i("SpaApp", "CacheDownloader downloaddate timestamp  " + getDownloaderPreferencesName() + " " + downloadStartDate + " " + CommonUtils.getDownloadDateTimeStamp(downloadStartDate));
				Log.i("SpaApp", "Cachedownloader checkdownload           " + getDownloaderPreferencesName() + " " + checkDownload());
				Log.i("SpaApp", "Cachedownloader lastdownload timestamp  " + getDownloaderPreferencesName() + " " + CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName()));
			}

			if (absoluteDownloadTimeInSeconds > 0) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						absoluteDownloadTimeInSecondsReached();
					}
				}, absoluteDownloadTimeInSeconds * 1000);

				if (showLog) {
					Log.i("SpaApp", "CacheDownloader Timer started " + getDownloaderPreferencesName());
				}
			}
			return downloadInBackground();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (showLog) {
				Log.i("SpaApp", "CacheDownloader response " + getDownloaderPreferencesName() + " " + result);
			}
			// Only a successful download updates the stored timestamp
			if (result) {
				CommonUtils.saveLastDownloadDate(getDownloaderPreferencesName(), downloadStartDate);
			}

			downloadEndDate = new Date().getTime();
			long downloadTime = downloadEndDate - downloadStartDate;

			if (showLog) {
				Log.i("SpaApp", "CacheDownloader response " + getDownloaderPreferencesName() + " " + CommonUtils.getDownloadDateTimeStamp(downloadStartDate) + " "
						+ CommonUtils.getDownloadDateTimeStamp(downloadEndDate));
				Log.i("SpaApp", "CacheDownloader response " + getDownloaderPreferencesName() + " " + downloadTime);
			}

			if (showLog) {
				Log.i("SpaApp", "CacheDownloader : " + getDownloaderPreferencesName() + " downloaded in " + downloadTime + "ms; " + getContentsIsEmpty());
			}

			if (!getContentsIsEmpty()) {
				boolean traceAll = false;
				if (prefs.contains("traceAll")) {
					String traceAllString = prefs.getString("traceAll", "false");
					traceAll = traceAllString.equals("true");
				}

				if (traceAll) {

					if (showLog) {
						Log.i("SpaApp", "CacheDownloader : traceAll to Answers - " + getDownloaderPreferencesName() + " Downloadtime " + downloadTime
								+ "ms");
					}

					CommonUtils.sendEventToAnalytics("Downloadtime", downloadTime, "Trace_download_"+getDownloaderPreferencesName());
				}
			}

			if (prefs.contains("allowedDownloadTimeInSeconds")) {
				String allowedDownloadTimeInSecondsString = prefs.getString("allowedDownloadTimeInSeconds", "");
				if (!(allowedDownloadTimeInSecondsString.equals(""))) {
					allowedDownloadTimeInSeconds = Integer.parseInt(allowedDownloadTimeInSecondsString);
				}
			}

			if (allowedDownloadTimeInSeconds > 0) {
				if (downloadTime > (allowedDownloadTimeInSeconds * 1000)) {

					if (showLog) {
						Log.i("SpaApp", "CacheDownloader : allowedDownloadTimeInSecondsExceeded to Answers - " + getDownloaderPreferencesName()
								+ " Downloadtime " + downloadTime + "ms");
					}

					CommonUtils.sendEventToAnalytics("Downloadtime", downloadTime, "AllowedDownloadTimeExceeded_"+getDownloaderPreferencesName());
				}
			}

			if (timer != null) {
				if (showLog) {
					Log.i("SpaApp", "CacheDownloader Timer canceled " + getDownloaderPreferencesName());
				}
				timer.cancel();
			}
		}
	}

	/**
	 * Runs on the worker thread. Return true only on success, because only true moves the stored
	 * download date forward.
	 */
	protected abstract boolean downloadInBackground();

	/**
	 * Runs on the Timer's own thread and only sends an analytics event; the download keeps going.
	 */
	private void absoluteDownloadTimeInSecondsReached() {

		if (showLog) {
			Log.i("SpaApp", "CacheDownloader TimerTask run " + getDownloaderPreferencesName());
			Log.i("SpaApp", "CacheDownloader : absoluteDownloadTimeInSecondsReached to Answers - " + getDownloaderPreferencesName());
		}

		CommonUtils.sendEventToAnalytics("AbsoluteDownloadTimeReached_"+getDownloaderPreferencesName());
	}

	/**
	 * Puts the backup copy back in place of a cache file that a failed download left broken.
	 */
	protected static void restoreBackup(String backupPath, String filePath) {
		// The backup is deleted only after a successful copy; if the copy throws, the backup is
		// kept and the error is recorded, not rethrown.
		try {
			FileUtils.copy(backupPath, filePath);
			FileUtils.delete(backupPath);
		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public static void sendBroadcastString(String messageString) {
		// Without a SplashActivity context the message is dropped. Receivers listen for
		// "BroadcastUpdateString" and read the "text" extra.
		if (SplashActivity.context != null) {
			Intent intent = new Intent("BroadcastUpdateString");
			intent.putExtra("text", messageString);
			LocalBroadcastManager.getInstance(SplashActivity.context).sendBroadcast(intent);
		}
	}

	public boolean getContentsIsEmpty() {
		return contentsIsEmpty;
	}

	public void setContentsIsEmpty(boolean contentsIsEmpty) {
		this.contentsIsEmpty = contentsIsEmpty;
	}

	/**
	 * Called on the main thread through the handler posted at the end of downloadRunnable.
	 */
	private void downloadRunnableResult(boolean result) {
		if (showLog) {
			Log.i("SpaApp", "CacheDownloader result " + getDownloaderPreferencesName() + " " + result);
		}
		// Only a successful download updates the stored timestamp
		if (result) {
			// The start time is saved, not the end time, so the next check measures from when this
			// run began.
			CommonUtils.saveLastDownloadDate(getDownloaderPreferencesName(), downloadStartDate);
		}

		downloadEndDate = new Date().getTime();
		// The elapsed time also includes any wait in the main-thread queue before this method ran.
		long downloadTime = downloadEndDate - downloadStartDate;

		if (showLog) {
			Log.i("SpaApp", "CacheDownloader response " + getDownloaderPreferencesName() + " " + CommonUtils.getDownloadDateTimeStamp(downloadStartDate) + " "
					+ CommonUtils.getDownloadDateTimeStamp(downloadEndDate));
			Log.i("SpaApp", "CacheDownloader response " + getDownloaderPreferencesName() + " " + downloadTime);
		}

		if (showLog) {
			Log.i("SpaApp", "CacheDownloader : " + getDownloaderPreferencesName() + " downloaded in " + downloadTime + "ms; " + getContentsIsEmpty());
		}

		if (!getContentsIsEmpty()) {
			boolean traceAll = false;
			if (prefs.contains("traceAll")) {
				String traceAllString = prefs.getString("traceAll", "false");
				// Tracing is on only when the stored string is exactly "true"; any other value
				// leaves it off.
				traceAll = traceAllString.equals("true");
			}

			if (traceAll) {

				if (showLog) {
					Log.i("SpaApp", "CacheDownloader : traceAll to Answers - " + getDownloaderPreferencesName() + " Downloadtime " + downloadTime
							+ "ms");
				}

				CommonUtils.sendEventToAnalytics("Downloadtime", downloadTime, "Trace_download_"+getDownloaderPreferencesName());
			}
		}

		// Read again on every result, so a changed setting takes effect without restarting the
		// app; a non-numeric value throws from parseInt.
		if (prefs.contains("allowedDownloadTimeInSeconds")) {
			String allowedDownloadTimeInSecondsString = prefs.getString("allowedDownloadTimeInSeconds", "");
			if (!(allowedDownloadTimeInSecondsString.equals(""))) {
				allowedDownloadTimeInSeconds = Integer.parseInt(allowedDownloadTimeInSecondsString);
			}
		}

		if (allowedDownloadTimeInSeconds > 0) {
			// For example, an allowed time of 20 gives a 20,000 ms limit, and a 25,000 ms run
			// sends the exceeded event.
			if (downloadTime > (allowedDownloadTimeInSeconds * 1000)) {

				if (showLog) {
					Log.i("SpaApp", "CacheDownloader : allowedDownloadTimeInSecondsExceeded to Answers - " + getDownloaderPreferencesName()
							+ " Downloadtime " + downloadTime + "ms");
				}

				CommonUtils.sendEventToAnalytics("Downloadtime", downloadTime, "AllowedDownloadTimeExceeded_"+getDownloaderPreferencesName());
			}
		}

		// The timer is null when no watchdog was scheduled. Cancelling stops a watchdog that has
		// not fired yet, so it cannot report after the run has finished.
		if (timer != null) {
			if (showLog) {
				Log.i("SpaApp", "CacheDownloader Timer canceled " + getDownloaderPreferencesName());
			}
			timer.cancel();
		}
	}
}
