/*
 * Static helpers for colors kept behind a content provider. They measure lightness, format codes
 * and names, find nearest colors by squared RGB distance, copy a palette and its colors between
 * provider URIs, load fandeck or full color lists into ColorPicker objects, and download images.
 * Both nearest-color searches use the private RGB class, which drops alpha and compares only red,
 * green and blue. The loaders clear the caller's list and then fill it from a cursor, one row at a
 * time. Every download path ends in downloadImage(URL), which reads the whole response into
 * memory.
 */
package com.evvotec.android.database.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.database.model.BasicRGBColor;
import com.evvotec.android.database.model.BasicStripe;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.LoggingFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Utils {
    /**
     * Converts the color to HSV and turns value V and saturation S into HSL lightness, V*(2-S)/2.
     * For example, pure red 0xFF0000 has S=1 and V=1, which gives 0.5, and white has S=0 and V=1,
     * which gives 1.
     */
    public static float getColorLightness(int color) {
        float[] hsv = new float[3];
        // The shift binds tighter than the OR, so this forces alpha to 0xFF and HSV sees an opaque
        // color.
        Color.colorToHSV(color | 0xff << 24, hsv);
        return hsv[2] * (2 - hsv[1]) / 2;
    }

    /**
     * The test is strictly greater than, so a color at exactly 0.5, such as pure red, counts as
     * not light.
     */
    public static boolean isColorLight(int color) {
        return getColorLightness(color) > 0.5f;
    }

    /**
     * Keeps the text before the first "|", so "A12|x" becomes "A12", and a code with no "|" comes
     * back unchanged.
     */
    public static String formatColorCode(String hex) {
        String parts[] = hex.split("\\|");
        return parts[0];
    }

    /**
     * Any non-null name wins, even an empty one; the code is used only when name is null.
     */
    public static String formatColorName(String name, String hex) {
        if (name != null)
            return name;
        else
            return formatColorCode(hex);
    }

    // Returns the nearest color id and the index of its stripe
    public static Pair<Long, Integer> findNearestColor(int color, List<BasicStripe> stripes) {
        // An exact match (distance 0) returns at once; otherwise the strict less-than keeps the
        // first of several equally near colors.
        RGB rgb = new RGB(color);

        // The largest possible squared distance is 3*255*255 = 195075, so the first color seen
        // always replaces this start value.
        int min = Integer.MAX_VALUE;
        long colorId = -1;
        int stripeIndex = 0;
        int fandeckIndex = -1;

        for (BasicStripe stripe : stripes) {
            for (BasicRGBColor c : stripe.getColors()) {
                int distance = rgb.squareDistanceTo(c.getRGB());
                if (distance == 0) {
                    return new Pair<>(c.getId(), stripeIndex);
                }
                if (distance < min) {
                    min = distance;
                    colorId = c.getId();
                    fandeckIndex = stripeIndex;
                }
            }
            // stripeIndex counts stripes in list order, so the returned index is the position of
            // the winning stripe in stripes.
            stripeIndex++;
        }
        // colorId stays -1 only when no color was looked at, so an empty stripe list, or one whose
        // stripes hold no colors, gives null.
        return (colorId < 0) ? null : new Pair<>(colorId, fandeckIndex);
    }

    /**
     * Returns a boxed Float so that SQL NULL stays apart from 0.0.
     */
    public static Float getFloatColumn(Cursor cursor, int col) {
        if (cursor.isNull(col))
            return null;
        else
            return cursor.getFloat(col);
    }

    /**
     * Creates the new palette row first, because its returned URI is the parent under which the
     * copied colors are inserted.
     */
    public static void copyPalette(Context context, Uri from, Uri to, String name) {
        ContentValues values = new ContentValues();
        // With a null name the insert gets empty values and the provider decides the row's
        // contents.
        if (name != null)
            values.put("name", name);
        Uri uri = context.getContentResolver().insert(to, values);
        Uri toColors = Uri.withAppendedPath(uri, "colors");
        Uri fromColors = Uri.withAppendedPath(from, "colors");
        copyColors(context, fromColors, toColors);
    }

    /**
     * Reads every source color row and inserts each one under toColorsUri. Values are read by
     * position, so the getX indices below must follow the order of PROJECTION.
     */
    public static void copyColors(Context context, Uri fromColorsUri, Uri toColorsUri) {
        final String[] PROJECTION = new String[]{
                "color_name",
                "color_code",
                "rgb",
                "lrv",
                "lab_l",
                "lab_a",
                "lab_b",
                "cmyk_c",
                "cmyk_m",
                "cmyk_y",
                "cmyk_k",
                "fandeckId",
                "fandeckName",
                "stripeName",
                "custom"
        };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(fromColorsUri, PROJECTION, null, null, null);
        if (cursor != null) {
            try {
            // moveToFirst is false for an empty result, so nothing is inserted.
            if (!cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    values.put("color_name", cursor.getString(0));
                    values.put("color_code", cursor.getString(1));
                    values.put("rgb", cursor.getInt(2));
                    values.put("lrv", cursor.getString(3));
                    // The Lab and CMYK columns are put only when non-null, so a missing value
                    // stays absent in the copy and is never written as 0.
                    if (!cursor.isNull(4))
                        values.put("lab_l", cursor.getFloat(4));
                    if (!cursor.isNull(5))
                        values.put("lab_a", cursor.getFloat(5));
                    if (!cursor.isNull(6))
                        values.put("lab_b", cursor.getFloat(6));
                    if (!cursor.isNull(7))
                        values.put("cmyk_c", cursor.getFloat(7));
                    if (!cursor.isNull(8))
                        values.put("cmyk_m", cursor.getFloat(8));
                    if (!cursor.isNull(9))
                        values.put("cmyk_y", cursor.getFloat(9));
                    if (!cursor.isNull(10))
                        values.put("cmyk_k", cursor.getFloat(10));

                    values.put("fandeckId", cursor.getInt(11));
                    values.put("fandeckName", cursor.getString(12));
                    values.put("stripeName", cursor.getString(13));
                    values.put("custom", cursor.getString(14));

                    resolver.insert(toColorsUri, values);
                } while (cursor.moveToNext());
            }
            } finally {
            // Closed only when it was non-null, also when an insert fails part way through.
            if (!cursor.isClosed())
                cursor.close();
            }
        }
    }

    /**
     * Only spaces are encoded as %20; other characters pass through unchanged. A malformed URL
     * throws here, before any download is tried.
     */
    public static void downloadImage(String imageURL, String localPath) throws IOException {

        Log.i("SpaApp", "Utils downloadImage urlString " + imageURL + " " + localPath);

        downloadImage(new URL(imageURL.replaceAll(" ", "%20")), localPath);
    }

    /**
     * Failures are not rethrown. Any exception, whether from the network or the file, is logged,
     * the URL and a response code of 0 are stored in preferences, and the status task is sent the
     * URL and message.
     */
    public static void downloadImage(URL url, String localPath) {

        Log.i("SpaApp", "Utils downloadImage URL " + url + " " + localPath);

        try {
            File f = new File(localPath);
            // The bytes are fetched before the file is opened, so a failed download leaves any
            // existing file at localPath as it was.
            byte[] bytes = downloadImage(url);

            OutputStream output = new FileOutputStream(f);
            try {
                output.write(bytes);
            } finally {
                output.close();
            }

        } catch (Exception e) {
            Log.i("SpaApp", "Utils.downloadImage exception " + e, e);
            UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance()).putString("response_of_url", url.toString());
            UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance()).putInt("response_code", 0);

            CommonUtils.SendUrlConnectionStatusTask task = new CommonUtils.SendUrlConnectionStatusTask();
            String[] params = new String[]{url.toString(), e.getMessage()};
            task.execute(params);
        }
    }

    /**
     * Applies the same space-only encoding as the two-argument version.
     */
    public static byte[] downloadImage(String imageURL) throws IOException {
        return downloadImage(new URL(imageURL.replaceAll(" ", "%20")));
    }

    /**
     * Opens the connection and copies the whole body into memory. The 10 KiB start size only sets
     * the first buffer, which grows as needed.
     */
    public static byte[] downloadImage(URL url) throws IOException {
        URLConnection ucon = url.openConnection();
        ucon.connect();

        int total = 10 * 1024;

        ByteArrayOutputStream bais = new ByteArrayOutputStream(total);

        InputStream inputStream = ucon.getInputStream();

        if (inputStream == null) {
            throw new IOException();
        }

        try {
            IOUtils.copy(inputStream, bais);
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // all of the copied bytes.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(bais);
        }

        return bais.toByteArray();
    }

    /**
     * Needs a fragment attached to an activity, since getActivity() is dereferenced. Rows are
     * sorted by fandeckId and then stripeName.
     */
    public static void loadFandeckColors(int fandeckId, Fragment fragment, ArrayList<ColorPicker> all) {

        final String[] PROJECTION = new String[]{
                "_id", //0
                "color_name", //1
                "color_code", //2
                "rgb", //3
                "fandeckId", //4
                "fandeckName",  //5
                "stripeName" //6
        };

        ContentResolver resolver = fragment.getActivity().getContentResolver();
        Cursor cursor = resolver.query(FandeckProvider.fandeckColorsUri(fandeckId),
                PROJECTION,
                null, null,
                "fandeckId ASC , stripeName ASC");
        // The list is cleared before the cursor check, so a null cursor leaves it empty.
        all.clear();
        if (cursor != null) {
            // The count check is needed because the do-while reads the first row before it tests
            // anything.
            if (!cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ColorPicker pick = new ColorPicker();
                    pick.color_id = cursor.getInt(cursor.getColumnIndex(PROJECTION[0]));
                    pick.color_name = cursor.getString(cursor.getColumnIndex(PROJECTION[1]));
                    pick.color_code = cursor.getString(cursor.getColumnIndex(PROJECTION[2]));
                    pick.color_value = cursor.getInt(cursor.getColumnIndex(PROJECTION[3]));
                    pick.fandeck_id = cursor.getInt(cursor.getColumnIndex(PROJECTION[4]));
                    pick.fandeck_name = cursor.getString(cursor.getColumnIndex(PROJECTION[5]));
                    all.add(pick);
                    // Moves forward before the isAfterLast test, so the loop ends right after the
                    // last row is added.
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            if (!cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * For each target color, finds the nearest entry in a copy of allColors and appends it to
     * curColors unless an equal entry is already there.
     */
    public static void findMatchedColors(Integer[] colors, ArrayList<ColorPicker> allColors, ArrayList<ColorPicker> curColors) {
        ArrayList<ColorPicker> colorsList = new ArrayList<>(allColors);
        try {
            for (Integer c : colors) {
                ColorPicker cp = null;
                int min = Integer.MAX_VALUE;
                // The target's alpha is dropped, so only RGB decides the match.
                RGB rgb = new RGB(c);
                for (ColorPicker p : colorsList) {
                    int d = rgb.squareDistanceTo(p.color_value);
                    if (d == 0) {
                        cp = p;
                        // An exact match stops the scan, since no later entry can be closer.
                        break;
                    }
                    if (d < min) {
                        min = d;
                        cp = p;
                    }
                }
                // contains uses equals, so a color picked for two targets is added only once.
                if (!curColors.contains(cp))
                    curColors.add(cp);
            }
        } catch (ConcurrentModificationException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            LoggingFunctions.syso("Try again");
            e.printStackTrace();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The retry uses the same arguments after a one-second wait; matches already added
            // stay in curColors, and the contains check keeps them from being added twice.
            findMatchedColors(colors, allColors, curColors);
        } finally {
            LoggingFunctions.printLogE("WL","MemoryReleased");
            for (ColorPicker cp : colorsList) {}
            // Clears only the local copy; allColors is left as it was.
            colorsList.clear();
        }
    }

    /**
     * Same as the three-argument form, with no broadcast when it finishes.
     */
    public static void getAllColors(Context context, List<ColorPicker> list) {
        getAllColors(context, list, null);
    }

    /**
     * A null context returns at once and leaves the list untouched; otherwise the list is cleared
     * and refilled from all colors in seq order.
     */
    public static void getAllColors(Context context, List<ColorPicker> list, String broadcastAction) {
        final String[] PROJECTION = new String[]{
                "_id", //0
                "color_name", //1
                "color_code", //2
                "rgb", //3
                "fandeckId", //4
                "fandeckName",  //5
                "stripeName", //6
                "hsv_h",
                "hsv_s",
                "hsv_v",
                "seq",
                "lab_l",
                "lab_a",
                "lab_b",
        };

        if (context == null)
            return;

        list.clear();

        Cursor cursor = null;
        try {

            cursor = context.getContentResolver().query(FandeckProvider.allColorsUri(),
                    PROJECTION,
                    null, null,
                    "seq ASC");

            Log.i("SpaApp", "getAllColors cursor.getCount " + cursor.getCount());

            if (cursor != null) {
                if (!cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        ColorPicker pick = new ColorPicker();
                        pick.color_id = cursor.getInt(cursor.getColumnIndex(PROJECTION[0]));
                        pick.color_name = cursor.getString(cursor.getColumnIndex(PROJECTION[1]));
                        pick.color_code = cursor.getString(cursor.getColumnIndex(PROJECTION[2]));
                        pick.color_value = cursor.getInt(cursor.getColumnIndex(PROJECTION[3]));
                        pick.fandeck_id = cursor.getInt(cursor.getColumnIndex(PROJECTION[4]));
                        pick.fandeck_name = cursor.getString(cursor.getColumnIndex(PROJECTION[5]));
                        pick.strip_name = cursor.getString(cursor.getColumnIndex(PROJECTION[6]));

                        // Positions 11 to 13 are lab_l, lab_a and lab_b in PROJECTION, so
                        // reordering PROJECTION means updating these indices.
                        pick.color_lab_l = cursor.getFloat(11);
                        pick.color_lab_a = cursor.getFloat(12);
                        pick.color_lab_b = cursor.getFloat(13);

                        list.add(pick);
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }
            }
        } catch (Exception ex) {
            // An exception is logged and reported rather than thrown, so the list keeps any rows
            // added before the failure.
            Log.i("SpaApp", "getAllColors Exception " + ex, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }

            // The broadcast is sent in finally, so listeners are told after a failure or an empty
            // result as well and cannot take the list to be complete.
            if (broadcastAction != null) {
                Log.i("SpaApp", "loadAllColors sendBroadcast " + broadcastAction);

                Intent intent = new Intent(broadcastAction);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

    }

    /**
     * RGB class, represents an RGB color.
     */
    private static class RGB {
        // The r, g and b values.
        private int r, g, b;

        /**
         * Class constructor.
         * @param c32 Color in ARGB format.
         */
        public RGB(int c32){
            // The masks clear the alpha byte and the sign bit before each shift, so a negative
            // ARGB int still gives channels in the range 0 to 255.
            this.r = (c32 & 0x00FF0000) >> 16;
            this.g = (c32 & 0x0000FF00) >> 8;
            this.b = (c32 & 0x000000FF);
        }

        /**
         * Calculates and returns the square distance from this color to another color.
         * @param c32 Color in ARGB format.
         * @return Internal squared distance.
         */
        public int squareDistanceTo(int c32){
            // Pulls the other color's channels out the same way, and also ignores its alpha.
            int r2 = (c32 & 0x00FF0000) >> 16;
            int g2 = (c32 & 0x0000FF00) >> 8;
            int b2 = (c32 & 0x000000FF);

            // Adds up the squared channel differences. The largest result is 195075, for black
            // against white, which fits in an int; 0x102030 against 0x132430 gives 9+16+0 = 25.
            return ((this.r - r2)*(this.r - r2)) +
                    ((this.g - g2)*(this.g - g2)) +
                    ((this.b - b2)*(this.b - b2));
        }
    }
}
