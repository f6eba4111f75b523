/*
 * Static helpers used across the app's screens: keyboard and connectivity checks, input
 * validation, a custom alert dialog, colour handling, file and bitmap input and output, analytics,
 * and timestamp formatting. Configurable colours are read from the white-label preferences as
 * "r;g;b" or "r:g:b" strings, and when such a key is unset the code falls back to resource
 * colours. The active colour is stored as Gson JSON in UserSharedPreferences and, on the first
 * read, seeded from the fandeck content provider. Asset copying shares the static files list:
 * copyFilesFromAssetsToCache resets it, and listAssetFiles fills it before the copy loop runs.
 * Background work hands its results back through AsyncTask callbacks or through a Handler bound to
 * the looper of the thread that first loads this class.
 */
package com.evvotec.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.svenkapudija.imageresizer.utils.ImageWriter;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.ClearCache;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.customviews.color.SingleColorView;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.home.bean.ColorPicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use these helpers without creating an instance.
 */
public class CommonUtils {

	/**
	 * Always asks for the forced mode, so the keyboard stays up until it is hidden explicitly, for
	 * example by hideSoftKeyboard.
	 */
	public static void showSoftKeyboard(Activity activity, EditText editText) {
		showSoftKeyboardForced(activity, editText);
	}
	
	/**
	 * The editText must be attached and focusable for showSoftInput to have an effect; a missing
	 * input service is ignored silently.
	 */
	public static void showSoftKeyboardForced(Activity activity, EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.showSoftInput(editText, android.view.inputmethod.InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * A null activity is ignored. The keyboard is dismissed through the decor view's application
	 * window token, so it works whichever view holds focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
		}
		// Setting the window's input mode to always hidden also keeps the keyboard from
		// reappearing when the window regains focus, not just hiding it now.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	// Check Network
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// Both conditions must hold: an active, connected network and the
		// "internet_connection_available" preference set to true. Because that preference defaults
		// to false, this returns false until other code has stored true, even on a working
		// network.
		return ((info != null && info.isConnected()) && UserSharedPreferences.getInstance(context).getBoolean("internet_connection_available", false));
	}
	
	/**
	 * Unlike the one-argument overload, this checks only the connectivity service and ignores the
	 * "internet_connection_available" preference.
	 */
	public static boolean isNetworkAvailable(final Context context, DialogInterface.OnClickListener clickListener) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		if(info != null && info.isConnected()) {
            return true;
        } else {
			// Shows the alert with the caller's listener on the retry button.
			alertNetworkConnection(context, null, clickListener, null);
			return false;
		}
	}

	/**
	 * Builds the "not connected" dialog through createAlertDialog and shows it at once. The
	 * positive button uses the not_connected_to_server_ok text but fires retryClickListener, and
	 * the negative button uses the retry text but fires okClickListener.
	 */
	public static void alertNetworkConnection(Context context, DialogInterface.OnDismissListener dismissListener,
		final AlertDialog.OnClickListener retryClickListener, AlertDialog.OnClickListener okClickListener) {

		String title = context.getResources().getString(R.string.not_connected_to_server_title);
		String description = context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.not_connected_to_server_text);
		String PBtn = context.getResources().getString(R.string.not_connected_to_server_ok);
		String NBtn = context.getResources().getString(R.string.not_connected_to_server_retry);

		// A label is cleared when its listener is null, so that button is not shown. If both
		// listeners are null, both labels are null and createAlertDialog falls back to a single OK
		// button that only dismisses the dialog.
		if (retryClickListener == null) {
			PBtn = null;
		}
		if (okClickListener == null) {
			NBtn = null;
		}
		// Example: isNetworkAvailable passes only a retry listener. The dialog then has one
		// positive button labelled with the ok string, and a tap runs the retry listener and then
		// dismisses.
		AlertDialog dialog = CommonUtils.createAlertDialog(context, title, description, PBtn, NBtn, retryClickListener, okClickListener);
		// Failures from show(), such as a context whose window no longer exists, are logged rather
		// than thrown to the caller.
		try {
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}
			dialog.show();
		} catch (Exception e) {
            Log.i("SpaApp", "alertNetworkConnection " + e, e);
		}
	}

	
	// check String is valid or not
	public static boolean isStringValid(String value) {
		// Whitespace-only text counts as invalid: "  " trims to "" and returns false, and null
		// also returns false.
		if (value != null && !value.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isBlank(String value) {
		// The exact complement of isStringValid: null, "" and whitespace-only strings are blank.
		if ((value == null) || (value.trim().equalsIgnoreCase(""))) {
			return true;
		} else {
			return false;
		}
	}

	// Check email Valid or not
	public static boolean isEmailValid(String value) {
		boolean validity = false;
		if (null != value) {
			// The top-level domain must be at least 2 letters.
			String emailPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
			validity = value.matches(emailPattern);
		}
		return validity;
    }




	// Check numeric or not
	public static boolean isNumeric(String value) {
		// A null value throws NullPointerException. "-3.5" and "42" match; "3.", ".5" and "1e3" do
		// not.
		return value.matches("-?\\d+(\\.\\d+)?"); // match a number with optional
													// '-' and decimal.
	}
	
	
	/**
	 * Converts a dp value to pixels, rounding half up. Example: 10 dp at density 2.625 gives 26.25
	 * + 0.5 = 26.75, which truncates to 26 px.
	 */
	public static int convertToDp(Context context, int input) {
	    Resources r = context.getResources();
        int px = (int) (input*r.getDisplayMetrics().density+ 0.5f);
		return px;
		
		
	}
	
	/**
	 * Hashes the platform-default byte encoding of keys and returns 32 lowercase hex characters.
	 * It returns "" only if MD5 is unavailable. A null keys throws.
	 */
	public static String getMD5HashString(String keys) {
	    String result = "";
	    try {
		MessageDigest mesd = MessageDigest.getInstance("MD5");
		mesd.update(keys.getBytes());
		byte messageDigest[] = mesd.digest();

		StringBuffer hexString = new StringBuffer();
		// Integer.toHexString drops leading zeros, so a byte such as 0x0A gives "a" and is padded
		// to "0a". This keeps every byte at two characters.
		for (int i = 0; i < messageDigest.length; i++) {
			String h = Integer.toHexString(0xFF & messageDigest[i]);
			if (h.length() == 1) {
				hexString.append("0");
			}
			hexString.append(h);
		}
		result = hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
		return result;
	}
	
	// Check the phoneNumber is valid or not
	public static boolean isPhNumberValid(String PhNumber) {
		// Only the length is checked; "1234567890" passes and any 9-character string fails. A null
		// argument throws.
		return (PhNumber.length() >= 10);
	}
	
	//Check zip validation
	public static boolean isZipValid(String zipCodeStr) {
		// Only the length is checked, so any text of five or more characters passes. A null
		// argument throws.
		return (zipCodeStr.length() >= 5);
	}
	
	/**
	 * Formats with the default locale's number pattern. Example: "1234.56789" in a US locale uses
	 * "#,##0.###" and gives "1,234.568". Null or empty input gives "-". Non-numeric input throws
	 * NumberFormatException from Double.valueOf.
	 */
	public static String formatDecimal(String number) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		DecimalFormat decimalFormat = (DecimalFormat)nf;
		String pattern = decimalFormat.toPattern();
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		if(number == null || number.length() == 0) {
			return "-";
		}
		return myFormatter.format(Double.valueOf(number));
	}
	/**
	 * Shows a titled list dialog of the items. Picking one writes that item's text into the given
	 * view; nothing else is stored.
	 */
	public static void selectItemFromOptionDialog(Context context, int tittleId, final List<String> items, final CustomTextView view) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setTitle(tittleId);
		builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					view.setText(items.get(item));
				}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * Truncates the text once, after the first layout pass, when the layout's line count is known.
	 * numberOfLines must be at least 1, because the index of the last kept line is numberOfLines -
	 * 1.
	 */
	public static void setNumberOfLinesInTextView(final TextView tv, final int numberOfLines) {
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the setText below, which triggers another
                // layout, does not run this truncation again.
                tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int lineEndIndex;
                String text;
                if (tv.getLineCount() > numberOfLines) {
                    // Example: with numberOfLines 2, the text is cut at the end of the second
                    // line, its last three characters are dropped, and "..." is appended, so the
                    // result fits in the same space.
                    lineEndIndex = tv.getLayout().getLineEnd(numberOfLines - 1);
                    text = tv.getText().subSequence(0, lineEndIndex - 3) + "...";
                    tv.setText(text);
                }
            }
        });
    }

	/**
	 * Reads the thumbnail blob of one fandeck from FandeckProvider and decodes it. It returns null
	 * for a negative id, no row, an empty blob, undecodable bytes or any query error.
	 */
	public static Bitmap loadFandeckImage(final Activity context, final int fandeckId) {
		if (fandeckId < 0) {
			return null;
		}

		Cursor cursor = null;
		Bitmap icon = null;
		try {
			// Only the "thumbnail" column is requested, so getColumnIndex below finds it in the
			// projection.
			cursor = context.getContentResolver().query(FandeckProvider.fandeckUri(fandeckId), new String[] { "thumbnail" }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Only the first row is used, even if the provider returns several.
				cursor.moveToNext();
				byte[] data = cursor.getBlob(cursor.getColumnIndex("thumbnail"));

				if(data != null && data.length > 0) {
					icon = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}

		} catch (Exception ex) {
            Log.i("SpaApp", "loadFandeckImage Exception " + ex, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
		} finally {
	        // The cursor is closed on every path, including after an exception.
	        if (cursor != null && !cursor.isClosed()) {
	        	cursor.close();
	        }
		}
		
		return icon;
	}

	/**
	 * Persists the colour as JSON under KEY_ACTIVE_COLOR and then broadcasts the
	 * bm_active_color_changed action, so receivers learn of the change only after it is stored.
	 * Null arguments do nothing and send no broadcast.
	 */
	public static void saveActiveColor(Context context, ColorPicker color) {
		if (context == null || color == null) {
			return;
		}
		try {
			// Round-tripping through JSONObject makes a malformed Gson string throw JSONException
			// before anything is stored or broadcast.
			JSONObject json = new JSONObject(new Gson().toJson(color));
			String jsonData = json.toString();
			UserSharedPreferences.getInstance(context).putString(UserSharedPreferences.KEY_ACTIVE_COLOR, jsonData);
			
			Intent intent = new Intent();
			// The action name comes from a string resource, so receivers must register for the
			// same resource value.
			intent.setAction(context.getResources().getString(R.string.bm_active_color_changed));
			context.sendBroadcast(intent);
		} catch (JSONException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
            Log.i("SpaApp", "CommonUtils saveActiveColor Exception " + e, e);
		}
	}

	/**
	 * Returns the stored active colour. When none is stored, it looks up the configured default,
	 * then saves and broadcasts that default.
	 */
	public static ColorPicker getActiveColor(Context context) {
		if (context == null) {
			return null;
		}
		ColorPicker activeColor = null;
		String jsonData = UserSharedPreferences.getInstance(context).getString(UserSharedPreferences.KEY_ACTIVE_COLOR);
		if (jsonData != null && jsonData.length() > 0) {
			activeColor = new Gson().fromJson(jsonData, ColorPicker.class);
		} else {
			activeColor = searchDefaultColor(context);
			
			// If the default lookup finds nothing, saveActiveColor returns early on null, so
			// nothing is stored and the next call searches the provider again.
			saveActiveColor(context, activeColor);
		}
		
		return activeColor;
	}

    /* Names of the columns*/
    private static final String[] colorProjection = {
        "_id",
        "color_code",
        "color_name",
        "rgb",
        "stripeName",
        "fandeckId",
        "fandeckName"
    };

    /**
     * Finds the colour whose packed rgb value matches the "defaultColorRGB" preference and returns
     * the first match with a fandeck name. It returns null when nothing matches. The context must
     * be an Activity because of the cast below.
     */
    private static ColorPicker searchDefaultColor(Context context) {
        String color_code = WhiteLabelApplication.getSharedPreferences().getString("defaultColorRGB", "");
        boolean isValid = false;
        
        String[] colors = null;
        if (!color_code.equals("")) {
        	String delimiter = ";";
        	// A colon takes precedence as delimiter, so "12:34:56" splits on ':' and "12;34;56"
        	// splits on ';'.
        	if (color_code.contains(":")) {
        		delimiter = ":";
        	}
        	colors = color_code.split(delimiter);
        }
        
        int r = 0;
        int g = 0;
        int b = 0;
        // Anything other than exactly three parts, or an empty preference, leaves r, g and b at 0,
        // so the search looks for black. Non-integer parts throw NumberFormatException to the
        // caller.
        if (colors != null && colors.length == 3) {
        	isValid = true;
        	r = Integer.valueOf(colors[0].trim());
        	g = Integer.valueOf(colors[1].trim());
        	b = Integer.valueOf(colors[2].trim());
        }
        if (!isValid) {
        	r = 0;
        	g = 0;
        	b = 0;
        }
        
        int finalColor = 0x00000000;

        // Going through Short rejects parts larger than 32767 with NumberFormatException. The
        // values are not clamped to 0..255.
        short r1 = Short.valueOf(Integer.toString(r));
        short g1 = Short.valueOf(Integer.toString(g));
        short b1 = Short.valueOf(Integer.toString(b));

        // Packs the channels as 0x00RRGGBB without alpha. Example: "12;34;56" gives 12<<16 + 34<<8
        // + 56 = 786432 + 8704 + 56 = 795192.
        finalColor += r1 << 16;
        finalColor += g1 << 8;
        finalColor += b1;

        final List<ColorPicker> searchResult = new ArrayList<>();

        String selectStatement = Integer.toString(finalColor);
        Cursor cursor = null;
        try {
            // The packed value is passed as decimal text, and the LIKE pattern has no wildcards,
            // so rows match when the rgb column's text equals it, for example "795192".
            cursor = ((Activity)context).getContentResolver().query(FandeckProvider.COLORS_URI, colorProjection, "rgb LIKE ?", new String[]{selectStatement}, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Rows whose fandeckName is null are skipped, so a colour outside any fandeck
                    // is never chosen as the default.
                    String fandeckName = cursor.getString(cursor.getColumnIndex(colorProjection[6]));
                    if (fandeckName != null) {
                        ColorPicker colorPicker = generateColorPicker(cursor);
                        if (colorPicker != null) {
                            searchResult.add(colorPicker);
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            Log.i("SpaApp", "searchDefaultColor Exception " + ex, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        ColorPicker defaultColor = null;
        // Only the first match in the provider's order is used; later duplicates of the same rgb
        // are ignored.
        if (searchResult.size() > 0) {
        	defaultColor = searchResult.get(0);
        }

        return defaultColor;
	}

    /**
     * Copies one cursor row into a ColorPicker by column name. The cursor must include every
     * colorProjection column, or getColumnIndex returns -1 and the getter fails.
     */
    private static ColorPicker generateColorPicker(Cursor cursor) {
        ColorPicker colorPicker = new ColorPicker();
        int index = cursor.getColumnIndex(colorProjection[0]);
        colorPicker.color_id = cursor.getInt(index);
        index = cursor.getColumnIndex(colorProjection[1]);
        colorPicker.color_code = cursor.getString(index);
        index = cursor.getColumnIndex(colorProjection[2]);
        colorPicker.color_name = cursor.getString(index);
        index = cursor.getColumnIndex(colorProjection[3]);
        colorPicker.color_value = cursor.getInt(index);
        index = cursor.getColumnIndex(colorProjection[4]);
        colorPicker.strip_name = cursor.getString(index);

        index = cursor.getColumnIndex(colorProjection[5]);
        colorPicker.fandeck_id = cursor.getInt(index);
        index = cursor.getColumnIndex(colorProjection[6]);
        colorPicker.fandeck_name = cursor.getString(index);

    	return colorPicker;
    }

	/**
	 * True only when the intent's extras hold "screen_mode" equal to 1; missing extras or a
	 * missing key give false.
	 */
	public static boolean isScreenInColorPickerMode(Intent intent) {
		boolean out = false;
		if (intent.getExtras() != null) {
			out = intent.getExtras().getInt("screen_mode", -1) == 1;
		}
		return out;
	}

	/**
	 * Fills the shared selected-colour row inside mainView and returns its SingleColorView.
	 * mainView must contain every id looked up here. With a null colorPicker, the views are found
	 * but left unchanged.
	 */
	public static SingleColorView showSingleColorView(View mainView, ColorPicker colorPicker, boolean showDeleteButton, boolean showArrowButton, boolean setSmallFonts, boolean isEnabled) {
		SingleColorView mSelectedColorView = null;
		
		TextView mSelectedColorNameTv = (TextView) mainView.findViewById(R.id.search_by_colour_color_name_tv);
		TextView mSelectedColorCodeTv = (TextView) mainView.findViewById(R.id.search_by_colour_color_code_tv);
		mSelectedColorView = (SingleColorView) mainView.findViewById(R.id.search_by_colour_selected_color_view);
        ImageView mDeleteIv = (ImageView) mainView.findViewById(R.id.search_by_colour_delete_iv);
        ImageView mArrowIv = (ImageView) mainView.findViewById(R.id.search_by_colour_arrow_iv);
        
		if (colorPicker == null) {
			return mSelectedColorView;
		}
		
        mSelectedColorNameTv.setText(colorPicker.color_name);
        mSelectedColorCodeTv.setText(colorPicker.color_code);
		if (setSmallFonts) {
			mSelectedColorNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainView.getContext().getResources().getDimension(R.dimen.small_fonts));
			mSelectedColorCodeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainView.getContext().getResources().getDimension(R.dimen.small_fonts));
		}

        // The code line is hidden when it would only repeat the name. This requires color_name to
        // be non-null.
        if (colorPicker.color_name.equals(colorPicker.color_code)) {
            mSelectedColorCodeTv.setVisibility(View.GONE);
        } else {
            mSelectedColorCodeTv.setVisibility(View.VISIBLE);
        }

        if (showDeleteButton) {
        	mDeleteIv.setVisibility(View.VISIBLE);
		} else {
			mDeleteIv.setVisibility(View.GONE);
		}

		if (showArrowButton) {
			mArrowIv.setVisibility(View.VISIBLE);
		} else {
			mArrowIv.setVisibility(View.GONE);
		}
		
		mSelectedColorView.setColorForView(getARGB(colorPicker));
		// The picker is stored as mainView's tag, so click handlers can read the shown colour from
		// the view.
		mainView.setTag(colorPicker);

		// The text colour is chosen for contrast with the swatch: dark text and the
		// inspiration_arrow drawable on light colours, white text and the arrow drawable on dark
		// ones.
		if (isColorLight(getARGB(colorPicker))) {
			mSelectedColorCodeTv.setTextColor(Color.BLACK);
			mSelectedColorNameTv.setTextColor(Color.BLACK);

			mArrowIv.setBackgroundResource(R.drawable.inspiration_arrow);
		} else {
			mSelectedColorCodeTv.setTextColor(Color.WHITE);
			mSelectedColorNameTv.setTextColor(Color.WHITE);
			mArrowIv.setBackgroundResource(R.drawable.arrow);
		}
		
		return mSelectedColorView;
	}
	
	/**
	 * Forces full alpha on the packed colour. Example: color_value 0x336699 becomes 0xFF336699. A
	 * null picker gives 0, which is transparent black.
	 */
	public static int getARGB(ColorPicker colorPicker) {
		if (colorPicker == null) {
			return 0;
		}
		
		int argb = 0xff000000 | colorPicker.color_value;
		return argb;
	}
	
	public static int getTransparentRGB(ColorPicker colorPicker) {
		if (colorPicker == null) {
			return 0;
		}
		
		// 200 << 24 is 0xC8000000, so 0x336699 becomes 0xC8336699, about 78% opaque.
		int trgb = 200 << 24;
		trgb = trgb | colorPicker.color_value;
		
		return trgb;
	}
	
	public static float getColorLightness(int color) {
	    float[] hsv = new float[3];
	    Color.colorToHSV(0xff000000 | color, hsv);
	    // Converts HSV to HSL lightness as V × (2 − S) / 2, and the alpha is forced to full before
	    // the conversion. Example: white has S=0, V=1, so L=1; pure red has S=1, V=1, so L=0.5.
	    return (2.0f - hsv[1]) * hsv[2] / 2.0f;
	}
	
	/**
	 * The comparison is strict, so fully saturated primaries at L=0.5, such as red or yellow,
	 * count as dark and get white text.
	 */
	public static boolean isColorLight(int color) {
	    return getColorLightness(color) > 0.5f;
	}
	
	public static boolean isColorLight(ColorPicker colorPicker) {
		if (colorPicker == null) {
			return false;
		}

		// A null picker counts as dark.
		return isColorLight(0xff000000 | colorPicker.color_value);
	}
	
	/**
	 * Grey text uses R.color.grey2 and normal text uses R.color.text_light; an unresolvable colour
	 * becomes 0 through getResourcesColor.
	 */
	public static void setTextViewColor(TextView textView, boolean greyColor) {
		int color = getResourcesColor(textView.getResources(), greyColor ? R.color.grey2 : R.color.text_light);
		textView.setTextColor(color);
	}
	
	public static void setImageViewColor(ImageView imageView, boolean inverted) {
		setImageViewColor(imageView, inverted, false);
	}
	
	/**
	 * View tag key marking an ImageView whose drawable has already been given a colour filter by
	 * these helpers.
	 */
	private static final int TAG_COLOR_FILTER = 2034439124;
	
	/**
	 * A 4x5 colour matrix that maps each RGB channel c to 255 − c and leaves alpha unchanged.
	 * Example: a red channel of 200 becomes 55.
	 */
	private static float[] COLOR_MATRIX_NEGATIVE = new float[] { -1.0f, 0, 0, 0, 255, 0, -1.0f, 0, 0, 255, 0, 0, -1.0f, 0, 255, 0, 0, 0, 1.0f, 0 };
	

	/**
	 * Inverts the image's drawable, falling back to its background, or clears the filter. Without
	 * forceInvert, inversion happens once per view, since inverting twice would restore the
	 * original colours.
	 */
	public static void setImageViewColor(ImageView imageView, boolean inverted, boolean forceInvert) {
		Drawable background = imageView.getDrawable();
		if (background == null) {
			background = imageView.getBackground();
		}
		if (background == null) {
			return;
		}

		if (inverted) {
			
			// The inverted copy is installed as the image drawable even when the source was the
			// background. The tag stops a second call from inverting it again.
			if (imageView.getTag(TAG_COLOR_FILTER) == null || forceInvert) {
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(COLOR_MATRIX_NEGATIVE);
				// Uses a new drawable from the constant state and mutates it, so other views
				// sharing the same resource keep their original colours.
				Drawable colorDrawable = background.getConstantState().newDrawable().mutate();
				colorDrawable.setColorFilter(filter);

				imageView.setImageDrawable(colorDrawable);
                imageView.setTag(TAG_COLOR_FILTER, true);
				
			}
		} else {
			// Clears the filter on the drawable that is currently attached and removes the marker,
			// so a later call can invert it again.
			background.clearColorFilter();
			imageView.setTag(TAG_COLOR_FILTER, null);
		}
	}
	
	/**
	 * Tints a copy of the image drawable by multiplying it with the colour, so each channel
	 * becomes source × colour / 255. The view must already have an image drawable.
	 */
	public static void setImageViewColor(ImageView imageView, int color) {
		new ColorMatrixColorFilter(COLOR_MATRIX_NEGATIVE);
		Drawable colorDrawable = imageView.getDrawable().getConstantState().newDrawable().mutate();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			colorDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		} else {
			// From Android Q on, the tint is set through BlendModeColorFilter; older versions use
			// the PorterDuff overload.
			colorDrawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
		}
		imageView.setImageDrawable(colorDrawable);
		imageView.setTag(TAG_COLOR_FILTER, true);
	}

	/**
	 * Asset paths gathered by listAssetFiles and consumed by copyFilesFromAssetsToCache. This
	 * static state is reset at the start of each copy.
	 */
	private static ArrayList<String> files;
	/**
	 * Treated as logged in when the stored Facebook access token is non-empty. The expiry saved by
	 * saveFacebookCredential is not consulted.
	 */
	public static Boolean isFacebookLogin(Context context) {
		Boolean isLoggedIn = false;
		String access_token = UserSharedPreferences.getInstance(context).getString(UserSharedPreferences.FACEBOOK_ACCESS_TOKEN);
		
		if (access_token.length() > 0) {
			isLoggedIn = true;
		}
		return isLoggedIn;
	}

	/**
	 * Both the Twitter token and the secret must be non-empty; one of them alone does not count as
	 * logged in.
	 */
	public static Boolean isTwitterLogin(Context context) {
		Boolean isLoggedIn = false;
		UserSharedPreferences userSharedPreferences = UserSharedPreferences.getInstance(context);
		String token = userSharedPreferences.getString(UserSharedPreferences.TWITTER_ACCESS_TOKEN);
		String secret = userSharedPreferences.getString(UserSharedPreferences.TWITTER_SECRET);
		
		if (token.length() > 0 && secret.length() > 0) {
			isLoggedIn = true;
		}
		
		return isLoggedIn;
	}
	
	public static void saveTwitterCredential(Context context, String token, String secret) {
		UserSharedPreferences userSharedPreferences = UserSharedPreferences.getInstance(context);
		userSharedPreferences.putString(UserSharedPreferences.TWITTER_ACCESS_TOKEN, token);
		userSharedPreferences.putString(UserSharedPreferences.TWITTER_SECRET, secret);
	}

	public static void saveFacebookCredential(Context context, String accessToken, Long expires) {
		UserSharedPreferences userSharedPreferences = UserSharedPreferences.getInstance(context);
		userSharedPreferences.putString(UserSharedPreferences.FACEBOOK_ACCESS_TOKEN, accessToken);
		userSharedPreferences.putLong(UserSharedPreferences.FACEBOOK_EXPIRES, expires);
	}
	
	/**
	 * Reads an "r;g;b" or "r:g:b" preference and otherwise falls back to the colour resource
	 * defaultColor. 0 stands for "unset": configured colours always carry alpha 0xFF, so a stored
	 * colour never equals 0.
	 */
	public static int getColor(Context context, String preferenceName, int defaultColor) {
		String color_code = WhiteLabelApplication.getSharedPreferences().getString(preferenceName, "");
        int color = 0;
        if (!color_code.equals("")) {
        	color = getColorFromString(color_code);
        }

    	// The fallback is skipped when context is null or defaultColor is 0, and 0 is returned.
    	// Example: getTopBarForegroundColor returns 0 whenever its preference is unset.
    	if (color == 0 && context != null && defaultColor != 0) {
    		color = getResourcesColor(context.getResources(), defaultColor);
    	}
    	
    	return color;
	}
	
	/**
	 * Parses "r;g;b" or "r:g:b" into an opaque colour. Example: "255:0:0" gives Color.rgb(255,0,0)
	 * = 0xFFFF0000. Empty input or a part count other than three gives 0.
	 */
	public static int getColorFromString(String color_code) {
		String[] colors = null;
        if (!color_code.equals("")) {
        	String delimiter = ";";
        	if (color_code.contains(":")) {
        		delimiter = ":";
        	}
        	colors = color_code.split(delimiter);
        }
        
        int r = 0;
        int g = 0;
        int b = 0;
        boolean isValid = false;
        // Non-integer parts throw NumberFormatException to the caller; values outside 0..255 are
        // not clamped before Color.rgb.
        if (colors != null && colors.length == 3) {
        	isValid = true;
        	r = Integer.valueOf(colors[0].trim());
        	g = Integer.valueOf(colors[1].trim());
        	b = Integer.valueOf(colors[2].trim());
        }

        int color = 0x00000000;
        if (isValid) {
            color =  Color.rgb(r, g, b);
        }
		
		return color;
	}
	
	/**
	 * Inside uses the "calculatorInsideColor" key with R.color.inside; outside uses
	 * "calculatorOutsideColor" with R.color.outside.
	 */
	public static int getInsideOutsideColor(Context context, boolean inside) {
		String key = "calculatorOutsideColor";
		int defaultColor = R.color.outside;
		if (inside) {
			key = "calculatorInsideColor";
			defaultColor = R.color.inside;
		}
		
		return getColor(context, key, defaultColor);
	}
	
	public static int getTopBarBackgroundColor(Context context) {
		return getColor(context, "topBarBackgroundColor", R.color.logo_dashboard_bg);
	}
	
	public static int getTopBarForegroundColor() {
		return getColor(null, "topBarForegroundColor", 0x00000000);
	}
	
	public static int getAppMenuBackgroundColor(Context context) {
		return getColor(context, "appMenuBackgroundColor", R.color.menu_drawer_background);
	}

	public static int getAppMenuForegroundColor(Context context) {
		return getColor(context, "appMenuForegroundColor", R.color.menu_drawer_title);
	}

	public static int getAppMenuDividerColor(Context context) {
		return getColor(context, "appMenuDividerColor", R.color.menu_drawer_divider);
	}

	/**
	 * menuType selects both the preference key and the fallback. Example: 3 reads
	 * "landingMenuColor3" and falls back to recolor_dashboard_bg. Types other than 1–4 have no
	 * fallback and give 0 when unset.
	 */
	public static int getLandingMenuColor(Context context, int menuType) {
		int defaultColor = 0x00000000;
		switch (menuType) {
		case 3:
			defaultColor = R.color.recolor_dashboard_bg;
			break;

		case 1:
			defaultColor = R.color.inspiration_dashboard_bg;
			break;

		case 2:
			defaultColor = R.color.all_color_dashboard_bg;
			break;

		case 4:
			defaultColor = R.color.more_dashboard_bg;
			break;

		default:
			break;
		}
		return getColor(context, "landingMenuColor" + menuType, defaultColor);
	}

	/**
	 * Reports a screen only when the activity is non-null, the use_analytic_tracking flag is true
	 * and the application has an analytics tracker; otherwise nothing happens.
	 */
	public static void sendScreenNameToAnalytics(Activity activity, String screenName) {
        if (activity != null) {
            if(activity.getResources().getBoolean(R.bool.use_analytic_tracking)) {
                if (WhiteLabelApplication.getInstance().getFirebaseAnalyticsTracker() != null) {
                    WhiteLabelApplication.getInstance().getFirebaseAnalyticsTracker().setCurrentScreen(activity, screenName, null);
                }
            }
        }
    }

	/**
	 * A null value throws when it is unboxed by putLong. When no tracker exists, the event is
	 * dropped silently.
	 */
	public static void sendEventToAnalytics(String key, Long value, String event) {
        Bundle params = new Bundle();
        params.putLong(key, value);
        if (WhiteLabelApplication.getInstance().getFirebaseAnalyticsTracker() != null) {
            WhiteLabelApplication.getInstance().getFirebaseAnalyticsTracker().logEvent(event, params);
        }
    }

	public static void sendEventToAnalytics(String key, String value, String event) {
        Bundle params = new Bundle();
        params.putString(key, value);
        if (WhiteLabelApplication.getInstance().getFirebaseAnalyticsTracker() != null) {
            WhiteLabelApplication.getInstance().getFirebaseAnalyticsTracker().logEvent(event, params);
        }
    }

    /**
     * Logs the event with no parameters.
     */
    public static void sendEventToAnalytics(String event) {
        if (WhiteLabelApplication.getInstance().getFirebaseAnalyticsTracker() != null) {
            WhiteLabelApplication.getInstance().getFirebaseAnalyticsTracker().logEvent(event, null);
        }
    }

	/**
	 * Gathers connection diagnostics off the main thread and reports them to Crashlytics on the
	 * main thread. It reads the "response_code" and "response_of_url" preferences stored by other
	 * code and clears them after reporting.
	 */
	public static class SendUrlConnectionStatusTask extends AsyncTask<String, Void, Void> {
		String apiMachine = "";
		String ipAddress = "";
		int statusCode = 0;
		String urlString = "";
		String logMessage = "";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			if (params != null && params.length > 0) {
				for (String extraParam : params) {
					// Joins the execute() arguments with "<br>". Example: ("a", "b") gives
					// "a<br>b".
					logMessage += (logMessage.isEmpty() ? "" : "<br>") + extraParam;
				}
			}

			apiMachine = WhiteLabelApplication.getInstance().getApplicationContext().getResources().getString(R.string.url_check_apimachine);
			statusCode = UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance().getApplicationContext()).getInt("response_code", 0);
			urlString = UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance().getApplicationContext()).getString("response_of_url");

			try {
				// A failed DNS lookup only logs, leaving ipAddress empty in the report.
				ipAddress = InetAddress.getByName(apiMachine).getHostAddress();
			} catch (Exception e) {
				Log.i("SpaApp", "GetUrlConnectionStatus Exception " + e, e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			Log.i("SpaApp", "testing " + ipAddress + " " + urlString + " " + statusCode + " " + logMessage);
			FirebaseCrashlytics.getInstance().setCustomKey("DNS response", ipAddress);
			FirebaseCrashlytics.getInstance().setCustomKey("Statuscode", statusCode);
			FirebaseCrashlytics.getInstance().log("IP-address of " + apiMachine + " : " + ipAddress + "; HTTP response of " + urlString + " : " + statusCode + "; " + logMessage);
			// Records a non-fatal exception carrying the URL and status code, so each run appears
			// as a separate Crashlytics issue along with the custom keys and log line set above.
			FirebaseCrashlytics.getInstance().recordException(new Exception("HTTP response of " + urlString + " : " + statusCode));

			// Resetting both preferences means the next report starts from empty values rather
			// than repeating this one.
			UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance()).putString("response_of_url", "");
			UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance()).putInt("response_code", 0);
		}
	}

	/**
	 * Copies the help content, helpscreen-assets and fonts asset trees into the app's files
	 * directory, flattened to bare file names. Files with the same name in different folders
	 * overwrite each other, and the last one copied wins.
	 */
	public static void copyFilesFromAssetsToCache(Context context) {
		AssetManager assetManager = context.getAssets();

		String helpScreenFiles = context.getResources().getString(R.string.help_content_path);
		// Drops the last character of help_content_path and keeps its final path segment. Example:
		// "x/y/help/" becomes "x/y/help" and then "help".
		helpScreenFiles = helpScreenFiles.substring(0, helpScreenFiles.length() - 1);
		helpScreenFiles = helpScreenFiles.substring(helpScreenFiles.lastIndexOf("/") + 1);

		// The list must be reset before listing; otherwise paths from an earlier call would be
		// copied again.
		files = new ArrayList<>();
		listAssetFiles(context, helpScreenFiles);
		listAssetFiles(context, "helpscreen-assets");
		listAssetFiles(context, "fonts");

		try {
			for (String fileName : files) {
				// A single try wraps the whole loop, so the first failing copy stops every file
				// after it.
				copyInputStreamToFile(assetManager.open(fileName), context.getFilesDir() +"/" + fileName.substring(fileName.lastIndexOf("/") + 1));
			}
		} catch (Exception ioE) {
			FirebaseCrashlytics.getInstance().recordException(ioE);
			Log.i("SpaApp", "copyFilesFromAssetsToCache Exception " + ioE, ioE);
		}
	}

	/**
	 * Recursively adds every asset path without children to files, depth first. It returns false
	 * on the first listing error, and that result is passed back up through every level.
	 */
	private static boolean listAssetFiles(Context context, String path) {
		String [] list;
		try {
			list = context.getAssets().list(path);
			if (list != null && list.length > 0) {
				for (String file : list) {
					// Listing a plain file returns an empty array, so the recursion ends there.
					// Only entries without children, which are files, are added. Any listing
					// error aborts the whole walk with false.
					if (!listAssetFiles(context, path + "/" + file)) {
					    return false;
					} else {
						// Each entry is listed a second time to tell files from folders, since
						// AssetManager reports both the same way.
						String[] children = context.getAssets().list(path + "/" + file);
						if (children == null || children.length == 0) {
							files.add(path + "/" + file);
						}
					}
				}
			}
		} catch (IOException ioE) {
			FirebaseCrashlytics.getInstance().recordException(ioE);
			Log.i("SpaApp", "listAssetFiles Exception " + ioE, ioE);
			return false;
		}
		return true;
	}

	/**
	   * Copy an InputStream to a File.
	   *
	   */
	private static void copyInputStreamToFile(InputStream in, String dstPath) throws IOException {
		try {
			// dstPath must contain a '/', because its parent folder is created first so the
			// FileOutputStream can open. Any IOException closes the input stream and is rethrown
			// with a generic message.
			String parentFolder = dstPath.substring(0, dstPath.lastIndexOf("/"));
			File parent= new File(parentFolder);
			parent.mkdirs();
			copyFile(in, new FileOutputStream(dstPath));
		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			IOUtils.closeQuietly(in);
			throw new IOException("Can Not Copy InputStream");
		}
	}

	/**
	 * Copies srcPath to dstPath, creating the destination's folders. A missing source is also an
	 * IOException and surfaces as "Can Not Copy Image".
	 */
	public static void copyAndPasteFile(String srcPath, String dstPath) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(srcPath);
			String parentFolder = dstPath.substring(0, dstPath.lastIndexOf("/"));
			File parent = new File(parentFolder);
			parent.mkdirs();
			copyFile(in, new FileOutputStream(dstPath));
		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			IOUtils.closeQuietly(in);
			throw new IOException("Can Not Copy Image");
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Failures are recorded in Crashlytics and
	 * rethrown as a generic IOException without the original cause.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
		    byte[] buffer = new byte[1024];
		    int read;
		    while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
		    }
			// Both streams are closed whether or not copying succeeds. Callers hand ownership of
			// both streams to this method.
			in.close();

			// write the output file
			out.flush();
			out.close();
		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new IOException("Error occured while copying file.");
		} finally {
			// Closing again in finally covers the failure path; closeQuietly ignores streams that
			// are already closed.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * Returns 0 when the resource cannot be resolved. Callers such as getColor cannot tell that
	 * case apart from a real transparent colour.
	 */
	public static int getResourcesColor(Resources resources, int id) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				return resources.getColor(id);
			} else {
				return resources.getColor(id, null);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return 0;
	}
	
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source) {
		// The legacy flag on Android N and later keeps the parsing of older versions, so HTML
		// renders the same on every API level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return Html.fromHtml(source);
		} else {
			return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
		}
	}


	/**
	 * Convenience overload with no negative-button listener; a negative button still dismisses the
	 * dialog when tapped.
	 */
	public static AlertDialog createAlertDialog(Context context, String title, String messsage, String positiveBtn, String negativeBtn, DialogInterface.OnClickListener positiveButtonListener) {
		return createAlertDialog(context, title, messsage, positiveBtn, negativeBtn, positiveButtonListener, null);
	}

	/**
	 * Builds a dialog from R.layout.dialog_layout instead of the builder's own buttons. The
	 * returned dialog is not shown yet. Each button calls its listener, if any, and then dismisses
	 * the dialog.
	 */
	public static AlertDialog createAlertDialog(final Context context, String title, String message, String positiveBtn, String negativeBtn,
												final DialogInterface.OnClickListener positiveButtonListener, final DialogInterface.OnClickListener negativeButtonListener) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();

		TextView titleTv = (TextView) view.findViewById(R.id.dialog_title);
		TextView messageTv = (TextView) view.findViewById(R.id.dialog_text);
		View positiveBtnLayout = view.findViewById(R.id.dialog_positive_btn_layout);
		TextView positiveBtnTv = (TextView) view.findViewById(R.id.dialog_positive_btn);
		View negativeBtnLayout = view.findViewById(R.id.dialog_negative_btn_layout);
		TextView negativeBtnTv = (TextView) view.findViewById(R.id.dialog_negative_btn);
		View neutralBtnLayout = view.findViewById(R.id.dialog_neutral_btn_layout);
		TextView neutralBtnTv = (TextView) view.findViewById(R.id.dialog_neutral_btn);

		// for title
		if (title != null) {
			// The title view is made visible only when a title is given.
			titleTv.setVisibility(View.VISIBLE);
			titleTv.setText(title);
		}

		// for message
		messageTv.setText(message);

		// for button
		if (positiveBtn == null && negativeBtn == null) {
			// When neither label is given, a single OK button is shown instead, wired to
			// positiveButtonListener.
			positiveBtnTv.setText(context.getResources().getString(R.string.button_ok));
			positiveBtnLayout.setVisibility(View.VISIBLE);
			positiveBtnTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveButtonListener != null) {
						positiveButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
					dialog.dismiss();
				}
			});
		} else {
			// Each button is shown only when its label is non-null, so passing one label gives a
			// one-button dialog.
			if (positiveBtn != null) {
				positiveBtnLayout.setVisibility(View.VISIBLE);
				positiveBtnTv.setText(positiveBtn);
				positiveBtnTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (positiveButtonListener != null) {
							positiveButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
						dialog.dismiss();
					}
				});
			}

			if (negativeBtn != null) {
				negativeBtnLayout.setVisibility(View.VISIBLE);
				negativeBtnTv.setText(negativeBtn);
				negativeBtnTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negativeButtonListener != null) {
							negativeButtonListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
						dialog.dismiss();
					}
				});
			}
		}

		return dialog;
	}
	
	/**
	 * itemArrayId is an array resource; the listener receives the index of the tapped row. The
	 * dialog is returned unshown.
	 */
	public static AlertDialog createSingleChoiseAlertDialog(Context context, String title, int itemArrayId, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setItems(itemArrayId, onClickListener);
		return builder.create();
	}
	
	/**
	 * No resource fallback: returns 0 when "selectedItemBackgroundColor" is unset.
	 */
	public static int getSelectedItemBackgroundColor() {
		return getColor(null, "selectedItemBackgroundColor", 0x00000000);
	}
	
	public static String getPackageName(Context context) {
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * Formats as "yyyy-MM-dd HH:mm:ss" in the device time zone and encodes spaces as %20 for use
	 * in a URL. Example: "2000-01-02 03:04:05" becomes "2000-01-02%2003:04:05".
	 */
	public static String getDownloadDateTimeStamp(Long dateMillies) {
		return TIMESTAMP_FORMAT.format(new Date(dateMillies.longValue())).replaceAll(" ", "%20");
	}
		
	/**
	 * Returns 0 when nothing was saved for the service, which the timestamp method formats as the
	 * epoch.
	 */
	public static Long getLastDownloadDate(String serviseName) {		
		return WhiteLabelApplication.getSharedPreferences().getLong(getLastDownloadedDatePreferencesKey(serviseName), 0);
	}

	public static String getLastDownloadDateTimeStamp(String serviseName) {
		return TIMESTAMP_FORMAT.format(new Date(getLastDownloadDate(serviseName).longValue())).replaceAll(" ", "%20");
	}
	
	/**
	 * Example: "colors" gives the key "colorsLastDownloadedDate".
	 */
	private static String getLastDownloadedDatePreferencesKey(String serviseName) {
		return serviseName + "LastDownloadedDate";
    }
	
	/**
	 * apply() writes in the background; the new value is visible to getLastDownloadDate
	 * immediately through the in-memory preferences.
	 */
	public static void saveLastDownloadDate(String serviceName, Long dateMillies) {
		SharedPreferences.Editor e = WhiteLabelApplication.getSharedPreferences().edit();
		e.putLong(getLastDownloadedDatePreferencesKey(serviceName), dateMillies);
		e.apply();
	}

	public static void hideStatusBar(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void clearFandeckDataAndCache(Context context) {
		// set shared prefernce for fandeck is clear
		UserSharedPreferences.getInstance(context).putBoolean("force_reload_of_fandecks", true);

		// The reload flag is set before the cache is deleted.
		ClearCache.deleteCache(context);
	}

	/**
	 * Parses the "appIds" JSON array of {childAppId, childName} objects into pairs. Bad JSON or a
	 * missing field stops parsing; pairs read up to that point are kept, so an empty preference
	 * gives an empty list.
	 */
	public static ArrayList<MutablePair<String, String>> getAppsList() {
		String appIdsArray = WhiteLabelApplication.getSharedPreferences().getString("appIds", "");
		ArrayList<MutablePair<String, String>> apps = new ArrayList<>();
		try {
			JSONArray tArr = new JSONArray(appIdsArray);
			int size = tArr.length();
			for (int i=0;i<size;i++)
			{
				JSONObject tempObj = tArr.getJSONObject(i);
				String childAppId = tempObj.getString("childAppId");
				String childName = tempObj.getString("childName");
				Log.i("SpaApp", "apps " + childAppId + " " + childName);
				apps.add(new MutablePair<String, String>(childAppId, childName));
			}
		} catch (Exception e) {
			Log.i("SpaApp", "getAppsList Exception " + e, e);
		}

		return apps;
	}

	/**
	 * Returns a new array with params followed by newParams. Example: {"a"} and {"b","c"} give
	 * {"a","b","c"}. Null arrays throw.
	 */
	public static String[] getParams (String[] params, String[] newParams) {
		String masParams[] = new String[params.length + newParams.length];
		if (params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				masParams[i] = params[i];
			}
		}
		if (newParams.length > 0) {
			for (int i = 0; i < newParams.length; i++) {
				masParams[params.length + i] = newParams[i];
			}
		}
		return masParams;
	}
	/**
	 * Tries the exact key, then the same key with its first letter lowercased. Example: "Colors"
	 * falls back to "colors". If both are missing, the second lookup's JSONException is thrown.
	 */
	public static JSONArray getJSONArrayFromJSONObject(JSONObject jsonObject, String param) throws JSONException {
		JSONArray responseJsonArray;
		try {
			responseJsonArray = jsonObject.getJSONArray(param);
		} catch (Exception e) {
			responseJsonArray = jsonObject.getJSONArray(getStringCamelCased(param));
		}
		return responseJsonArray;
	}

	/**
	 * The Gson version returns null when neither spelling is present instead of throwing.
	 */
	public static JsonArray getJsonArrayFromJsonObject(JsonObject jsonObject, String param) {
		JsonArray jsonArray = jsonObject.getAsJsonArray(param);
		if (jsonArray == null) {
			jsonArray = jsonObject.getAsJsonArray(getStringCamelCased(param));
		}
		return jsonArray;
	}

	/**
	 * Same fallback as for arrays. The value is returned as JSONObject.getString gives it.
	 */
	public static String getStringFromJSONObject(JSONObject jsonObject, String param) throws JSONException {
		String stringFromJSon;
		try {
			stringFromJSon = jsonObject.getString(param);
		} catch (Exception e) {
			stringFromJSon = jsonObject.getString(getStringCamelCased(param));
		}
		return stringFromJSon;
	}

	/**
	 * Lowercases only the first character; "X" becomes "x". An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String getStringCamelCased(String param) {
		return param.substring(0, 1).toLowerCase() + param.substring(1);
	}

	/**
	 * Shared pattern for the download timestamps and the date parsers. Parsing and formatting use
	 * the device's default time zone.
	 */
	private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Unparseable input returns 0, unlike getDate, which returns null.
	 */
	public static long getDateMillies(String date) {
		Date date1 = null;
		try {
			date1 = TIMESTAMP_FORMAT.parse(date);
		} catch (ParseException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		return date1 != null ? date1.getTime() : 0;
	}

	/**
	 * Returns null for unparseable input, and also for a null string, because every exception is
	 * caught here.
	 */
	public static Long getDate(String stringDate) {
		Long date = null;
		try {
			date = TIMESTAMP_FORMAT.parse(stringDate).getTime();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return date;
	}

	/**
	 * The context must be an Activity. The pixel size reported by the default display is returned
	 * as {width, height}.
	 */
	public static int[] getDeviceWidthHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		return new int[]{width, height};
	}

	/**
	 * Fits the source into the screen box, centred and keeping its aspect ratio, then rotates it
	 * by rotate degrees. For 90 and 270 the box is swapped first, because the picture will stand
	 * on its side.
	 */
	public static Bitmap adjustPhotoImage(Bitmap source, int rotate, int screenWidth, int screenHeight) {
		// Rotation Matrix
		Matrix m = new Matrix();
		m.setRectToRect(
				new RectF(0, 0, source.getWidth(), source.getHeight()),
				new RectF(0, 0, rotate == 90 || rotate == 270 ? screenHeight : screenWidth, rotate == 90 || rotate == 270 ? screenWidth : screenHeight),
				Matrix.ScaleToFit.CENTER);
		// Rotation happens after scaling, around the source centre. createBitmap recomputes the
		// bounds of the transformed image, so the translation from either step does not shift the
		// result.
		m.postRotate(rotate, source.getWidth() / 2, source.getHeight() / 2);
		// Example from decodeFile: an 800x533 bitmap with rotate 90 gets a 533x800 box, scales by
		// min(533/800, 800/533) ≈ 0.666 to about 533x355, and comes out about 355x533.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
	}

	/**
	 * Sets every descendant depth first; the group itself keeps its own enabled state.
	 */
	public static void disableEnableControls(boolean enabled, ViewGroup vg){
		for (int i = 0; i < vg.getChildCount(); i++){
			View child = vg.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup){
				disableEnableControls(enabled, (ViewGroup)child);
			}
		}
	}

	/**
	 * Bound to the looper of whichever thread first initializes CommonUtils. Callbacks from
	 * getRealPathFromURI run there, and that thread must have a looper.
	 */
	private static final Handler sMainThreadHandler = new Handler(Looper.myLooper());

	public interface OnImageReadyListener {
		void success(String path);
	}
	/**
	 * Resolves a content URI to a file path by loading it once through Universal Image Loader and
	 * then reading the file from its disk cache. The path, or null if no cached file exists, is
	 * delivered on sMainThreadHandler's thread.
	 */
	public static void getRealPathFromURI(final Uri contentUri, final OnImageReadyListener onImageReadyListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(contentUri.toString());
				// The path points into the loader's disk cache, not at the original content.
				File imageFile = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().get(contentUri.toString());
				String path = imageFile != null && imageFile.exists() ? imageFile.getAbsolutePath() : null;
				final String finalResult = path;

				sMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						onImageReadyListener.success(finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Decodes the file at full size with default options. It returns null on a missing file,
	 * undecodable data or out-of-memory; the context is used only for the out-of-memory notice.
	 */
	public static Bitmap decodeUri(Context context, String path) {
		File imageFile = new File(path);
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(fis, null, options);
		} catch (OutOfMemoryError e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			showOutOfMemoryToast(context);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			IOUtils.closeQuietly(fis);
		}

		return bitmap;
	}

	/**
	 * Decodes into an 800x800 box.
	 */
	public static Bitmap decodeFile1(String uri) {
		return decodeFile(uri, 800, 800);
	}

	/**
	 * Decodes a downsampled image, scales it to fit width x height, then applies the EXIF
	 * rotation. Any failure is recorded and returns null.
	 */
	public static Bitmap decodeFile(String uri, int width, int height) {
		//Decode image size
		File imageFile = new File(uri);
		BitmapFactory.Options options;
		Bitmap scaledBitmap = null;
		try{
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(uri, options);

			// The loop below targets the larger side of the box; a zero dimension uses 800.
			int requiredSize = width == 0 || height == 0 ? 800 : (width > height ? width : height);

			//Find the correct scale value. It should be the power of 2.
			int scale = 1;
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			// Halves until either side drops below requiredSize. Example: 3000x2000 with 800 gives
			// 1500x1000 (scale 2), then 750x500 (scale 4), then stops.
			while(true){
				if(outWidth < requiredSize || outHeight < requiredSize)
					break;
				outWidth/=2;
				outHeight/=2;
				scale*=2;
			}

			//Decode with inSampleSize
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				setInDither(options);
			}
			// inSampleSize is capped at 4, so very large pictures decode at a quarter of each side
			// and the matrix below does the rest of the shrinking.
			options.inSampleSize = scale > 4 ? 4 : scale;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;


			Bitmap bitmap = BitmapFactory.decodeFile(uri, options);
			if (bitmap != null) {
				// Fits the decoded bitmap into the box, so an already fitted picture keeps its size.
				float ratio = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
				Matrix matrix = new Matrix();
				matrix.postScale(ratio, ratio);
				// Example continued: 750x500 in an 800x800 box gives ratio min(1.067, 1.6) =
				// 1.067, so the bitmap becomes about 800x533.
				scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
				// Passing the scaled size as the screen box keeps the size for 0 and 180 degrees.
				// For 90 and 270 it shrinks the image, as shown at adjustPhotoImage.
				int rotate = ExifUtils.getImageRotation(uri);
				scaledBitmap = adjustPhotoImage(scaledBitmap, rotate, scaledBitmap.getWidth(), scaledBitmap.getHeight());
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return scaledBitmap;
	}

	/**
	 * inDither is deprecated, so it is set only in this wrapper, and only for API M and below.
	 */
	@SuppressWarnings("deprecation")
	private static void setInDither(BitmapFactory.Options options) {
		options.inDither = false;
	}

	/**
	 * Encodes the bitmap as JPEG at quality 100 in memory, creates the parent folders (dstPath
	 * must contain '/'), then writes the bytes. The file stream is closed even if writing fails.
	 */
	public static void saveBitmapToFile(Context context, Bitmap bitmapImage, String dstPath) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String parentFolder = dstPath.substring(0, dstPath.lastIndexOf("/"));
		File parent= new File(parentFolder);
		parent.mkdirs();

		File f = new File(dstPath);
		f.createNewFile();
		FileOutputStream fo = null;
		fo = new FileOutputStream(f);
		try {
			fo.write(bytes.toByteArray());
		} finally {
			fo.close();
		}
		bytes.flush();
		bytes.close();
	}

	/**
	 * Deletes children before the directory itself, since File.delete fails on a non-empty
	 * directory. Failures are ignored.
	 */
	public static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File child : files) {
					deleteFile(child);
				}
			}
			file.delete();
		} else if (file.exists()) {
			file.delete();
		}
	}

	public static void deleteFile(String path) {
		deleteFile(new File(path));
	}
	
	/**
	 * screenBrightness 1 is the maximum; it applies only while this window is shown.
	 */
	public static void makeFullBrightness(Activity activity) {
		WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
		layoutParams.screenBrightness = 1;
		activity.getWindow().setAttributes(layoutParams);
	}

	/**
	 * The drawable must be a BitmapDrawable; any other non-null type throws ClassCastException
	 * here.
	 */
	public static void saveSelectedPhoto(Context context, Drawable drawable) {
	    if (drawable == null) {
	        return;
        }
        saveSelectedPhoto(context, ((BitmapDrawable) drawable).getBitmap());
	}
	
	/**
	 * Writes the photo to the fixed files-dir path "inspiration_result/inspiration.jpeg",
	 * replacing any earlier file. getSelectedSharePhoto returns the same path. Errors are recorded
	 * and logged, not thrown.
	 */
	public static void saveSelectedPhoto(Context context, Bitmap photo) {
        if (photo == null) {
            return;
        }

        Log.i("SpaApp", "saveSelectedPhoto " + photo.getWidth() + " " + photo.getHeight());
        try {
        	String local_path = WhiteLabelApplication.getInstance().getFilesDir() + "/inspiration_result";
			File f = new File(local_path);
			f.mkdir();

			File file = new File(local_path, "inspiration.jpeg");
			try {
				// The old file is deleted first so ImageWriter writes a new file.
				if (file.isFile() == true) {
					file.delete();
				}
				ImageWriter.writeToFile(photo, file);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
                Log.i("SpaApp", "CommonUtils saveSelectedPhoto bitmap Exception " + e, e);
			}
        } catch (OutOfMemoryError e) {
        	FirebaseCrashlytics.getInstance().recordException(e);
           Log.i("SpaApp", "CommonUtils saveSelectedPhoto bitmap OutOfMemoryError " + e, e);
			showOutOfMemoryToast(context);
        } catch (Exception e) {
        	FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "CommonUtils saveSelectedPhoto bitmap Exception " + e, e);
        }
	}

	/**
	 * Always points at the file saveSelectedPhoto writes; it may not exist yet.
	 */
	public static File getSelectedSharePhoto(Context context) {
		return new File(WhiteLabelApplication.getInstance().getFilesDir() + "/inspiration_result", "inspiration.jpeg");
	}


	/**
	 * Draws the share logo onto result in place and returns the same bitmap. result must be
	 * mutable, because the Canvas is created outside the try; logo errors are ignored.
	 */
	public static Bitmap applySharingLogo(Context context, Bitmap result) {
        Canvas canvas = new Canvas(result);
        try {
            Drawable logoDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.share_logo, null);
		    // Places the logo in the top-right corner with a 20 px margin. Example: width 1000 and
		    // a 100x50 logo give bounds (880, 20, 980, 70).
		    logoDrawable.setBounds(result.getWidth() - 20 - logoDrawable.getIntrinsicWidth(), 20, result.getWidth() - 20, 20 + logoDrawable.getIntrinsicHeight());
            logoDrawable.draw(canvas);
        } catch (Exception e) {

		}
		return result;
	}


	/**
	 * Renders a view that has already been measured into a new ARGB bitmap. An unmeasured view has
	 * zero size, so createBitmap throws, which is caught and returns null.
	 */
	public static Bitmap bitmapFromView(Context context, View preview, int containerWidth, int containerHeight) {
		int measuredWidth = preview.getMeasuredWidth();
		int measuredHeight = preview.getMeasuredHeight();
		Bitmap b = null;
		try {
			b = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			// Laying the view out at the origin lets it draw into the bitmap's coordinates; the
			// parent is then asked to lay out again to restore its real position.
			preview.layout(0, 0, measuredWidth, measuredHeight);
			preview.draw(c);
			ViewParent parent = preview.getParent();
			if (parent != null) {
				try {
					parent.requestLayout();
				} catch (Exception e) {
					Log.i("SpaApp", "bitmapFromView Exception " + e, e);
				}
			}
		} catch (OutOfMemoryError e) {
			showOutOfMemoryToast(context);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return b;
	}

	/**
	 * Clamps a colour channel to 0..255 and returns it as text. Example: "300" gives "255" and
	 * "-5" gives "0". Non-numeric text or values outside the short range throw
	 * NumberFormatException.
	 */
	public static String validateColorValue(String oldValue) {
		String newValue = oldValue;
		Short shortValue = Short.valueOf(newValue);
		if (shortValue < 0) {
			shortValue = 0;
		} else if (shortValue > 255) {
			shortValue = 255;
		}
		return shortValue + "";
	}

	public static void showOutOfMemoryToast(final Context context) {
	}

	/**
	 * A null context or missing string resource is recorded in Crashlytics instead of throwing.
	 */
	public static void showToast(Context context, int messageId) {
		try {
			if (context == null) {
				throw new Exception("CommonUtils.java showToast : context == null");
			}

			showToast(context, context.getResources().getString(messageId));

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * The context must be an Activity, since the toast is posted with runOnUiThread; other
	 * contexts fail the cast, which is recorded instead of thrown.
	 */
	public static void showToast(final Context context, final String toastMessage) {
		try {
			if (context == null) {
				throw new Exception("CommonUtils.java showToast : context == null");
			}

			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
				}
			});

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Same as getARGB without the null check: sets alpha to 0xFF.
	 */
	public static int convertToRgb(int colorValue) {
		return 0xff000000 | colorValue;
	}

	public static String returnBlankIfNull(String stringData) {
		String returningString = "";
		if (stringData != null) {
			returningString = stringData;
		}
		return returningString;
	}
}
