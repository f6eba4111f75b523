package com.evvotec.android.localStorage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton wrapper around SharedPreferences. The main preferences file and the fandeck description
 * file each have their own instance.
 */
public class UserSharedPreferences {

    /**
     * Keys for shared preferences
     */
    public static String KEY_USER_DETAILS = "user_details";
    public static String EMAIL_VALIDATOR = "^[^@]+@[^@\\.]+\\.[^@\\.]+(\\.[^@\\.]+)*$";
    public static String KEY_PINPOINT_POINTER_X = "pinpoint_pointer_x";
    public static String KEY_PINPOINT_POINTER_Y = "pinpoint_pointer_y";
    public static String KEY_PINPOINT_DOMINANT_IMAGE_URI = "pinpoint_dominant_image_uri";
    public static String KEY_PINPOINT_DOMINANT_CAMERA_IMAGE_URI = "pinpoint_dominant_camera_uri";
    public static String KEY_PINPOINT_DOMINANT_FANDECK_ID = "pinpoint_dominant_fandeck_id";
    public static String KEY_COLOR_REPLACE_IMAGE_URI = "color_replace_image_uri";
    public static String KEY_COLOR_REPLACE_CAMERA_IMAGE_URI = "color_replace_camera_image_uri";
    public static String KEY_ACTIVE_COLOR = "active_color";
    public static String IS_START_UP_DIALOG_SHOWN = "is_start_up_dialog_shown";
    public static final String IS_LAUNCH_FIRST_TIME = "is_launch_first_time";
    public static final String RESPONSE_CODE = "response_code";
    public static final String RESPONSE_OF_URL = "response_of_url";
    public static final String INTERNET_CONNECTION_AVAILABLE = "internet_connection_available";
    public static final String FORCE_RELOAD_OF_FANDECKS = "force_reload_of_fandecks";
    public static final String IS_LAUNCH_HALTED = "is_launch_halted";
    public static final String PALETTE_LAYOUT_VISIBLE = "palette_layout_visible";
    public static final String APP_ID = "app_id";
    /**
     * Instance returned by getInstance, pointing at the main preferences file.
     */
    private static UserSharedPreferences mUserSharedPreferences;
    private static UserSharedPreferences mFandeckDescriptionPreferences;
    private final String FILE_NAME = "ApplicationName-Preferences";
    public SharedPreferences preferences;
    private final String FILE_NAME_FANDECK_DESCRIPTION = "FandeckDescription-Preferences";


    /**
     * Keys for shared preferences
     */
    public static String KEY_DEVICE_ID = "device_id";

    public static String KEY_FULL_BRIGHTNESS = "full_brightness";


    public static String IS_SERIAL_KEY_ADDED = "is_serial_key_added";
    public static String IS_CAPSURE_RECORD_ADDED = "is_capsure_record_added";
    public static String DISCLAIMER_SHOWN = "disclaimer_shown";

    public static String FACEBOOK_ACCESS_TOKEN = "fb_access_token";
    public static String TWITTER_ACCESS_TOKEN = "tw_access_token";
    public static String TWITTER_SECRET = "tw_secret";
    public static String FACEBOOK_EXPIRES = "facebook_expires_in";
    public static String KEYS_DEMO_TIMES_MILLIES="demo_time_millies";


    /**
     * {@link UserSharedPreferences} private constructor
     */
    private UserSharedPreferences() {
    }

    /**
     * Method declaration to get either the instance of the {@link UserSharedPreferences} or
     * creates a new mUserSharedPreferences object
     *
     * @param application context used to open the preferences
     * @return mUserSharedPreferences
     */
    public static UserSharedPreferences getInstance(Context application) {

        if (mUserSharedPreferences == null) {
            mUserSharedPreferences = new UserSharedPreferences();
        }
        // Runs on every call, not only on creation, and points the instance at the main file.
        mUserSharedPreferences.getPreferenceObject(application);
        return mUserSharedPreferences;
    }

    /**
     * Points the preference object at the main preferences file.
     */
    private void getPreferenceObject(Context application) {
        preferences = application.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
    }


    /**
     * Method declaration to get either the instance of the {@link UserSharedPreferences} or
     * creates a new mUserSharedPreferences object for storing the fandeck description.
     *
     * @param application context used to open the preferences
     * @return mUserSharedPreferences
     */
    public static UserSharedPreferences getInstanceForFandeckDescription(Context application) {

        if (mFandeckDescriptionPreferences == null) {
            mFandeckDescriptionPreferences = new UserSharedPreferences();
        }
        // Points the separate fandeck description instance at its own file.
        mFandeckDescriptionPreferences.getFandeckDetailObject(application);
        return mFandeckDescriptionPreferences;
    }

    /**
     * Points the preference object at the fandeck description preferences file.
     */
    private void getFandeckDetailObject(Context application) {
        preferences = application.getSharedPreferences(FILE_NAME_FANDECK_DESCRIPTION,
                Context.MODE_PRIVATE);

    }

    /**
     * @param key   current key name
     * @param value current value as string
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor mEditor = preferences.edit();
        mEditor.putString(key, value);
        // apply writes to disk in the background, while the in-memory value is visible right away.
        mEditor.apply();
    }

    /**
     * @param key   current key name
     * @param value current value as boolean
     */
    public void putBoolean(String key, Boolean value) {

        SharedPreferences.Editor mEditor = preferences.edit();
        mEditor.putBoolean(key, value);
        mEditor.apply();
    }

    /**
     * A null value throws a NullPointerException when unboxed for putLong.
     */
    public void putLong(String key, Long value) {

        SharedPreferences.Editor mEditor = preferences.edit();
        mEditor.putLong(key, value);
        mEditor.apply();
    }


    /**
     * @param key current key name
     * @return current key details as string
     */
    public String getString(String key) {

        // Missing keys return an empty string, not null.
        return preferences.getString(key, "");
    }

    /**
     * @param key current key name
     * @return current key details as string
     */
    public String getString(String key, String defaultValue) {

        return preferences.getString(key, defaultValue);
    }

    /**
     * @param key current key name
     * @return current key details as boolean value
     */
    public Boolean getBoolean(String key) {

        // Missing keys return false.
        return preferences.getBoolean(key, false);
    }




    /**
     * @param key current key name
     * @return current key details as boolean value
     */
    public Boolean getBoolean(String key, boolean value) {

        return preferences.getBoolean(key, value);
    }


    public void putInt(String key, int i) {
        SharedPreferences.Editor mEditor = preferences.edit();
        mEditor.putInt(key, i);
        mEditor.apply();
    }

    public int getInt(String key, int number) {
        return preferences.getInt(key, number);
    }

    public long getLong(String key) {
        // Missing keys return 0.
        return preferences.getLong(key, 0L);
    }

    /**
     * Method clear all preferences saved in app.
     */
    public void cleanAllPreferences() {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        // Only clears the file the instance points at now.
        prefsEditor.clear();
        prefsEditor.apply();
    }


    /**
     * Remove temporary saved data from UserSharedPreferences.
     */
    public void clearTempSavedData() {
        // Only the camera image URIs and the active color are removed; the other pinpoint and
        // color replace keys stay.
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.remove(KEY_PINPOINT_DOMINANT_CAMERA_IMAGE_URI);
        prefsEditor.remove(KEY_COLOR_REPLACE_CAMERA_IMAGE_URI);
        prefsEditor.remove(KEY_ACTIVE_COLOR);
        prefsEditor.apply();
    }

}
