/*
 * Sets up process-wide state when the app starts: it stores itself as a static singleton, gives
 * its context to Config and ContextHolder, registers the package name with both content providers,
 * and configures the shared image loader with disk caching. It then makes sure row 0 exists for
 * both the working palette and the working photo, inserting that row through ClientProvider when a
 * query finds none. Other code reaches the shared preferences, the app id, the analytics tracker
 * and the three cache downloads through this class.
 */
package com.evvotec.android.application;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.evvotec.android.cache.CalculatorCacheDownloader;
import com.evvotec.android.cache.InspirationCacheDownloader;
import com.evvotec.android.cache.ProductCacheDownloader;
import com.evvotec.android.database.StripeCache;
import com.evvotec.android.database.client.ClientProvider;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.utils.ContextHolder;

public class WhiteLabelApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null before that and getSharedPreferences would
	 * throw NullPointerException.
	 */
	private static WhiteLabelApplication instance;

	private StripeCache stripeCache;

	private FirebaseAnalytics mFirebaseAnalytics;

	public static WhiteLabelApplication getInstance() {
		return instance;
	}

	/**
	 * Every caller gets the same private "WhiteLabel" preferences file, which CacheDownloader
	 * reads its timing settings from.
	 */
	public static SharedPreferences getSharedPreferences() {
		return WhiteLabelApplication.getInstance().getSharedPreferences("WhiteLabel", Context.MODE_PRIVATE);
	}

	public String getAppId() {
		return UserSharedPreferences.getInstance(getApplicationContext()).getString("app_id", "");
	}

	/**
	 * Row id 0 is the single working palette whose existence initWorkingPalette guarantees at
	 * start-up.
	 */
	public Uri getWorkingPalette() {
		return ClientProvider.paletteUri(0L);
	}

	public Uri getWorkingPhoto() {
		return ClientProvider.photoUri(0L);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so anything run during the rest of onCreate can already use getInstance.
		instance = this;

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Config.context = this;

		ContextHolder.setContext(this);
		ClientProvider.setApplicationPackage(getPackageName());
		FandeckProvider.setApplicationPackage(getPackageName());

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
				.diskCacheSize(100 * 1024 * 1024).build();

		// The image loader has to be initialised before any display call, so this happens before
		// any screen can use it.
		ImageLoader.getInstance().init(config);

		// Both checks run synchronously on the main thread during start-up.
		initWorkingPalette();
		initWorkingPhoto();
		// The full-brightness flag is reset to false on every process start, whatever it was
		// before.
		UserSharedPreferences.getInstance(getApplicationContext()).putBoolean(UserSharedPreferences.KEY_FULL_BRIGHTNESS, false);
	}

	private void initWorkingPalette() {
		Cursor cursor = null;
		try {
			// Only _id is requested because all that matters is whether any row exists.
			cursor = getContentResolver().query(getWorkingPalette(), new String[]{"_id"}, null, null, null);
			// A null cursor skips creation; an empty cursor, where moveToFirst returns false,
			// triggers the insert.
			if (cursor != null && !cursor.isClosed()) {
				if (!cursor.moveToFirst()) {
					createWorkingPalette();
				}
			}
		} catch (Exception e) {
			Log.i("SpaApp", "initWorkingPalette Exception " + e, e);
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			// Runs on success and on failure, so the cursor is closed on every path.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Same flow as initWorkingPalette, applied to the photo table.
	 */
	private void initWorkingPhoto() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(getWorkingPhoto(), new String[]{"_id"}, null, null, null);
			if (cursor != null && !cursor.isClosed()) {
				if (!cursor.moveToFirst()) {
					createWorkingPhoto();
				}
			}
		} catch (Exception e) {
			Log.i("SpaApp", "initWorkingPhoto Exception " + e, e);
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	private void createWorkingPalette() {
		ContentValues values = new ContentValues();
		// Id 0 matches the 0L that getWorkingPalette passes to paletteUri, so the next start-up
		// query finds this row and does not insert it again.
		values.put("_id", 0);

		getContentResolver().insert(ClientProvider.PALETTES_URI, values);
	}

	private void createWorkingPhoto() {
		ContentValues values = new ContentValues();
		// Id 0 matches the 0L used by getWorkingPhoto.
		values.put("_id", 0);

		getContentResolver().insert(ClientProvider.PHOTOS_URI, values);
	}

	public StripeCache getStripeCache() {
		return stripeCache;
	}

	/**
	 * Each downloader decides through its own checkDownload whether to run, and each one that runs
	 * uses its own background thread, so this returns at once.
	 */
	public void startDownloads() {
		new ProductCacheDownloader().download();
		new CalculatorCacheDownloader().download();
		new InspirationCacheDownloader().download();
	}

	public FirebaseAnalytics getFirebaseAnalyticsTracker() {
		return mFirebaseAnalytics;
	}
}
