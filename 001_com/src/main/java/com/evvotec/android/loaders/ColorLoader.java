package com.evvotec.android.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.database.client.ColorProvider;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Main color loader. Need to pass ColorLoaderParams to load desired data.
 *
 * <p>Without passing parameters all colors will be returned.</p>
 */
public class ColorLoader extends CursorLoader implements ColorProvider {

    /**
     * Column names here must match the ones read by the static cursor helpers below.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "color_name",
            "color_code",
            "rgb",
            "fandeckId",
            "fandeckName",
            "stripeName",
            "hsv_h",
            "hsv_s",
            "hsv_v",
            "seq"
    };

    private static String FANDECK_SELECTION = "color.fandeckid=?";
    private static String SEARCH_SELECTION = "(color_code LIKE ? OR color_name LIKE ?)";

    private String searchString;

    public ColorLoader(Context context) {
        this(context, null);
    }

    public ColorLoader(Context context, ColorLoaderParams loaderParams) {
        super(context);
        setUri(FandeckProvider.COLORS_URI);
        setProjection(PROJECTION);
        // Filters are applied only when params carry a fandeck id above zero or a non-empty search
        // string; otherwise no selection is set and every color row is returned.
        if (loaderParams != null && !loaderParams.isEmpty()) {
            String selection = "";
            List<String> args = new ArrayList<>();

            // Zero or negative ids add no fandeck filter.
            if (loaderParams.virtualFandeckId > 0) {
                selection += FANDECK_SELECTION;
                args.add(String.valueOf(loaderParams.virtualFandeckId));
            }

            if (!StringUtil.isEmpty(loaderParams.searchString)) {
                // The AND joins the two clauses only when the fandeck clause was already added, so
                // a search-only query starts with no leading operator.
                selection += selection.length() > 0 ? " AND " : "";
                selection += SEARCH_SELECTION;
                searchString = loaderParams.searchString;
                // Wrapping in percent signs makes LIKE match anywhere, e.g. "blue" becomes
                // "%blue%". The same argument is added twice because SEARCH_SELECTION has two
                // placeholders.
                String arg = "%" + searchString + "%";
                args.add(arg);
                args.add(arg);
            }

            setSelection(selection);
            // Argument order must follow placeholder order in the selection: fandeck id first,
            // then the two search patterns.
            setSelectionArgs(args.toArray(new String[args.size()]));
        }

        // Search results are grouped by fandeck before seq ordering; plain loads sort by seq only.
        String sortOrder = "";
        if (isSearch()) {
            sortOrder += "fandeckId ASC, ";
        }
        sortOrder += "seq ASC";
        setSortOrder(sortOrder);
    }

    /**
     * Check is loader returning search results process.
     *
     * @return True if it is search process, False otherwise.
     */
    public boolean isSearch() {
        // Only true when a non-empty search string was given through params, since searchString is
        // set in that branch alone.
        return searchString != null;
    }

    /**
     * Helper static method that maps current cursor row to ColorPicker object.
     *
     * @param cursor Current cursor after it is moved to specific row.
     * @return ColorPicker object that holds all information located in cursor current row, or null if reading fails.
     */
    public static ColorPicker toColorPicker(Cursor cursor) {
        // Any failure reading a column is recorded to Crashlytics and turns into a null result, so
        // callers must check for null.
        ColorPicker color = null;
        try {
            color = new ColorPicker();
            color.color_id = cursor.getInt(cursor.getColumnIndex("_id"));
            color.color_name = cursor.getString(cursor.getColumnIndex("color_name"));
            color.color_code = cursor.getString(cursor.getColumnIndex("color_code"));
            color.color_value = cursor.getInt(cursor.getColumnIndex("rgb"));
            color.fandeck_id = cursor.getInt(cursor.getColumnIndex("fandeckId"));
            color.fandeck_name = cursor.getString(cursor.getColumnIndex("fandeckName"));
            color.strip_name = cursor.getString(cursor.getColumnIndex("stripeName"));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            color = null;
        }
        return color;
    }

    /**
     * Helper static method that extracts color id at current cursor position row.
     *
     * @param cursor Current cursor after it is moved to specific row.
     * @return Color ID.
     */
    public static int getColorId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    /**
     * Helper static method that extracts color value for current cursor row.
     *
     * @param cursor Current cursor after it is moved to specific row.
     * @return Color RGB value.
     */
    public static int getColorValue(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("rgb"));
    }

    /**
     * Helper static method that extracts color code for current cursor row.
     *
     * @param cursor Current cursor after it is moved to specific row.
     * @return Color code.
     */
    public static String getColorCode(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("color_code"));
    }

    /**
     * Helper static method that extracts color name for current cursor row.
     *
     * @param cursor Current cursor after it is moved to specific row.
     * @return Color name.
     */
    public static String getColorName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("color_name"));
    }

    /**
     * Helper static method that extracts ID of Fandeck for current cursor row.
     *
     * @param cursor Current cursor after it is moved to specific row.
     * @return Fandeck ID.
     */
    public static int getFandeckId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("fandeckId"));
    }

    /**
     * Helper static method that extracts Fandeck name for current cursor row.
     *
     * @param cursor Current cursor after it is moved to specific row.
     * @return Fandeck name.
     */
    public static String getFandeckName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("fandeckName"));
    }

    /**
     * Helper static method that extracts Strip name for current cursor row.
     *
     * @param cursor Current cursor after it is moved to specific row.
     * @return Strip name of current row.
     */
    public static String getStripeName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("stripeName"));
    }
}
