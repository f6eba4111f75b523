/*
 * Serves read-only queries over the fandeck, stripe and color tables of the ColorDBHelper
 * database, addressed by content URIs under "<package>.FandeckProvider/fandecks".
 * setApplicationPackage must be called before any URI helper, getType or query, because
 * FANDECKS_URI and URI_MATCHER stay null until then. query matches the URI to a scheme tag, then
 * sets the table or join, a WHERE clause on the ids from the path, and for color requests the
 * projection map. For stripe color requests, constructColorJoin picks the smallest join that the
 * requested columns need. Insert, update and delete always throw.
 */
package com.evvotec.android.database.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing ColorProvider brings its color column and MIME constants into scope unqualified,
 * and the projection map below uses them.
 */
public class FandeckProvider extends ContentProvider implements ColorProvider {
    
    // Base path and table join constants
    private static final String FANDECKS_BASE_PATH = "fandecks",
            COLORS_TABLE_BASE = "color",
            COLORS_STRIPE_JOIN = COLORS_TABLE_BASE + " LEFT OUTER JOIN "
                    + ColorDBHelper.TABLE_STRIPES + " ON "
                    + ColorDBHelper.TABLE_STRIPES + "." + ColorDBHelper.ID + "="
                    + COLORS_TABLE_BASE + "." + ColorDBHelper.STRIPEID,
            COLORS_STRIPE_FANDECK_JOIN = COLORS_STRIPE_JOIN + " LEFT OUTER JOIN "
                    + ColorDBHelper.TABLE_FANDECKS + " ON "
                    + ColorDBHelper.TABLE_FANDECKS + "." + ColorDBHelper.ID + "="
                    + ColorDBHelper.TABLE_STRIPES + "." + ColorDBHelper.FANDECKID;
    
    // The MIME type for an individual fandeck
    public static final String FANDECK_ITEM_TYPE =
            "vnd.android.cursor.item/ppg-fandeck";
    
    // The MIME type for an individual color stripe
    public static final String STRIPE_ITEM_TYPE =
            "vnd.android.cursor.item/ppg-stripe";
    
    // Column constants for the fandeck table
    public static final String FANDECK_ID = "_id",
            FANDECK_THUMBNAIL = "thumbnail",
            FANDECK_NAME = "name",
            FANDECK_DESCRIPTION = "desc",
            FANDECK_SORT_ORDER = "sort_order",
            FANDECK_TIMESTAMP = "timestamp";
    
    // Path constants for the different color requests
    public static final String STRIPES_DIR = "stripes",
            COLORS_DIR = "colors";
    
    // Column constants for the stripe table
    public static final String STRIPE_ID = "_id",
            STRIPE_NAME = "name",
            STRIPE_FANDECK_ID = "fandeckid";
    
    // Column constants for the joined color tables
    public static final String COLOR_STRIPE_ID = "stripeid",
            COLOR_STRIPE_POSITION = "pos";
    
    // Create the content URI constants for the URI requests we want the
    // provider to field
    public static Uri FANDECKS_URI, COLORS_URI;
    
    // The tags for the possible URI requests
    private static final int SCHEME_FANDECKS = 100,
            SCHEME_FANDECK = 110,
            SCHEME_FANDECK_STRIPES = 120,
            SCHEME_STRIPE_COLORS = 130,
            SCHEME_STRIPE = 140,
            SCHEME_STRIPE_COLOR = 150,
            SCHEME_FANDECK_COLORS = 160,
            SCHEME_ALL_COLORS = 170,
            SCHEME_COLOR = 175;
    
    // The URI matcher will match the URI of a content URI request to one of
    // the tags specified above
    private static UriMatcher URI_MATCHER;
    
    // A map that relates color columns to the corresponding columns (via
    // SQL table joins) in the fandeck database.
    private static final Map<String, String> colorProjectionMap;
    
    static {
        // In color queries the joined tables all have an _id column, and stripe and fandeck both
        // have a name column. The map therefore qualifies each plain color column with its table
        // and gives the stripe and fandeck columns distinct aliases.
        colorProjectionMap = new HashMap<String, String>();
        colorProjectionMap.put(COLOR_ID, COLORS_TABLE_BASE + "." + COLOR_ID);
        colorProjectionMap.put(COLOR_NAME, COLORS_TABLE_BASE + "."
                + COLOR_NAME);
        colorProjectionMap.put(COLOR_CODE, COLORS_TABLE_BASE + "."
                + COLOR_CODE);
        colorProjectionMap.put(COLOR_RGB, COLORS_TABLE_BASE + "." + COLOR_RGB);
        colorProjectionMap.put(COLOR_LRV, COLORS_TABLE_BASE + "." + COLOR_LRV);
        colorProjectionMap.put(COLOR_LAB_L, COLORS_TABLE_BASE + "."
                + COLOR_LAB_L);
        colorProjectionMap.put(COLOR_LAB_A, COLORS_TABLE_BASE + "."
                + COLOR_LAB_A);
        colorProjectionMap.put(COLOR_LAB_B, COLORS_TABLE_BASE + "."
                + COLOR_LAB_B);
        colorProjectionMap.put(COLOR_CMYK_C, COLORS_TABLE_BASE + "."
                + COLOR_CMYK_C);
        colorProjectionMap.put(COLOR_CMYK_M, COLORS_TABLE_BASE + "."
                + COLOR_CMYK_M);
        colorProjectionMap.put(COLOR_CMYK_Y, COLORS_TABLE_BASE + "."
                + COLOR_CMYK_Y);
        colorProjectionMap.put(COLOR_CMYK_K, COLORS_TABLE_BASE + "."
                + COLOR_CMYK_K);
        colorProjectionMap.put(COLOR_HSV_H, COLORS_TABLE_BASE + "."
                + COLOR_HSV_H);
        colorProjectionMap.put(COLOR_HSV_S, COLORS_TABLE_BASE + "."
                + COLOR_HSV_S);
        colorProjectionMap.put(COLOR_HSV_V, COLORS_TABLE_BASE + "."
                + COLOR_HSV_V);
        colorProjectionMap.put(COLOR_STRIPE_ID, COLORS_TABLE_BASE + "."
                + COLOR_STRIPE_ID);
        colorProjectionMap.put(COLOR_CUSTOM, COLORS_TABLE_BASE + "."
                + COLOR_CUSTOM);
        colorProjectionMap.put(COLOR_SEQ, COLORS_TABLE_BASE + "." + COLOR_SEQ);
        // For example, a request for "stripeName" reaches SQL as "stripe.name AS stripeName".
        colorProjectionMap.put(COLOR_STRIPE_NAME,
                ColorDBHelper.TABLE_STRIPES + "." + STRIPE_NAME + " AS "
                        + COLOR_STRIPE_NAME);
        colorProjectionMap.put(COLOR_FANDECK_ID,
                ColorDBHelper.TABLE_FANDECKS + "." + FANDECK_ID + " AS "
                        + COLOR_FANDECK_ID);
        colorProjectionMap.put(COLOR_FANDECK_NAME,
                ColorDBHelper.TABLE_FANDECKS + "." + FANDECK_NAME + " AS "
                        + COLOR_FANDECK_NAME);
        // The key "sort_order" is the same string as FANDECK_SORT_ORDER, so a color row's
        // sort_order always comes from its fandeck.
        colorProjectionMap.put(COLOR_FANDECK_SORT_ORDER,
                ColorDBHelper.TABLE_FANDECKS + "." + FANDECK_SORT_ORDER
                        + " AS " + COLOR_FANDECK_SORT_ORDER);
    }
    
    public static void setApplicationPackage(String packageName) {
        String authority = packageName + ".FandeckProvider";
        
        FANDECKS_URI = Uri.parse("content://" + authority + "/"
                + FANDECKS_BASE_PATH);
        
        COLORS_URI = Uri.withAppendedPath(FANDECKS_URI, COLORS_DIR);
        
        // NO_MATCH makes unmatched URIs return -1, which query rejects and getType turns into
        // null.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // A "#" matches only a numeric segment, so "fandecks/colors" can never be read as a
        // fandeck id.
        URI_MATCHER.addURI(authority, FANDECKS_BASE_PATH + "/" + COLORS_DIR,
                SCHEME_ALL_COLORS);
        URI_MATCHER.addURI(authority, FANDECKS_BASE_PATH + "/" + COLORS_DIR
                + "/#", SCHEME_COLOR);
        URI_MATCHER.addURI(authority, FANDECKS_BASE_PATH, SCHEME_FANDECKS);
        URI_MATCHER.addURI(authority, FANDECKS_BASE_PATH + "/#",
                SCHEME_FANDECK);
        URI_MATCHER.addURI(authority,
                FANDECKS_BASE_PATH + "/#/" + COLORS_DIR,
                SCHEME_FANDECK_COLORS);
        URI_MATCHER.addURI(authority, FANDECKS_BASE_PATH + "/#/"
                + STRIPES_DIR, SCHEME_FANDECK_STRIPES);
        URI_MATCHER.addURI(authority, FANDECKS_BASE_PATH + "/#/"
                + STRIPES_DIR + "/#", SCHEME_STRIPE);
        // For example, fandecks/3/stripes/7/colors gives the path segments [fandecks, 3, stripes,
        // 7, colors]; query reads the stripe id 7 from index 3 and the fandeck id from index 1.
        URI_MATCHER.addURI(authority, FANDECKS_BASE_PATH + "/#/"
                + STRIPES_DIR + "/#/" + COLORS_DIR, SCHEME_STRIPE_COLORS);
        URI_MATCHER.addURI(authority, FANDECKS_BASE_PATH + "/#/"
                + STRIPES_DIR + "/#/" + COLORS_DIR + "/#",
                SCHEME_STRIPE_COLOR);
        
    }
    
    // Content URI helpers
    
    public static Uri fandeckUri(long fandeckId) {
        return ContentUris.withAppendedId(FANDECKS_URI, fandeckId);
    }
    
    public static Uri allColorsUri() {
        // This builds the same URI as COLORS_URI, so it matches SCHEME_ALL_COLORS.
        return Uri.withAppendedPath(FANDECKS_URI, COLORS_DIR);
    }
    
    public static Uri allFandecksUri() {
        return FANDECKS_URI;
    }
    
    public static Uri fandeckStripesUri(long fandeckId) {
        Uri uri = fandeckUri(fandeckId);
        return Uri.withAppendedPath(uri, STRIPES_DIR);
    }
    
    public static Uri fandeckColorsUri(long fandeckId) {
        Uri uri = fandeckUri(fandeckId);
        return Uri.withAppendedPath(uri, COLORS_DIR);
    }
    
    public static Uri stripeUri(long fandeckId, long stripeId) {
        return ContentUris.withAppendedId(fandeckStripesUri(fandeckId), stripeId);
    }
    
    public static Uri stripeColorsUri(long fandeckId, long stripeId) {
        Uri uri = stripeUri(fandeckId, stripeId);
        return Uri.withAppendedPath(uri, COLORS_DIR);
    }
    
    /**
     * For example, colorUri(1, 2, 3) gives .../fandecks/1/stripes/2/colors/3. query filters that
     * request by color id 3 alone.
     */
    public static Uri colorUri(long fandeckId, long stripeId, long colorId) {
        return ContentUris.withAppendedId(
                stripeColorsUri(fandeckId, stripeId),colorId);
    }
    
    // Database helper object
    private ColorDBHelper db;

    // ContentProvider hooks
    
    @Override
    public String getType(Uri uri) {
        String type;
        // The list URI and the single-item URI of each kind report the same item MIME type.
        switch (URI_MATCHER.match(uri)) {
            // Return the appropriate MIME type
            case SCHEME_FANDECKS:
            case SCHEME_FANDECK:
                type = FANDECK_ITEM_TYPE;
                break;
            case SCHEME_FANDECK_STRIPES:
            case SCHEME_STRIPE:
                type = STRIPE_ITEM_TYPE;
                break;
            case SCHEME_STRIPE_COLOR:
            case SCHEME_STRIPE_COLORS:
            case SCHEME_FANDECK_COLORS:
            case SCHEME_ALL_COLORS:
            case SCHEME_COLOR:
                type = COLOR_ITEM_TYPE;
                break;
            default:
                type = null;
        }
        return type;
    }
    
    @Override
    public boolean onCreate() {
        // Only the helper object is built here; the database opens on the first query through
        // getReadableDatabase.
        db = new ColorDBHelper(getContext());
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The SQLiteQueryBuilder makes it easy to build and query the
        // database. This query builder uses familiar tables and columns to
        // make queries.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        // Modify the query according to the URI request
        List<String> uriSegments = uri.getPathSegments();
        // Each branch sets the table expression and, where the path carries ids, a WHERE clause.
        // The matcher allows only digits in id positions, so the segments concatenated below are
        // always numeric.
        switch (URI_MATCHER.match(uri)) {
            case SCHEME_FANDECKS:
                // All fandecks
                qb.setTables(ColorDBHelper.TABLE_FANDECKS);
                break;
            case SCHEME_FANDECK:
                // Single fandeck
                qb.setTables(ColorDBHelper.TABLE_FANDECKS);
                qb.appendWhere(ColorDBHelper.ID + "=" + uri.getLastPathSegment());
                break;
            case SCHEME_FANDECK_STRIPES:
                // All stripes for a fandeck
                qb.setTables(ColorDBHelper.TABLE_STRIPES);
                // Segment 1 is the fandeck id in fandecks/<id>/stripes.
                qb.appendWhere(ColorDBHelper.FANDECKID + "="
                        + uriSegments.get(1));
                break;
            case SCHEME_FANDECK_COLORS:
                // All stripe colors for a fandeck
                qb.setTables(COLORS_STRIPE_FANDECK_JOIN);
                // The _id column is qualified with the fandeck table because all three joined
                // tables have an _id column.
                qb.appendWhere(ColorDBHelper.TABLE_FANDECKS + "." + ColorDBHelper.ID
                        + "=" + uriSegments.get(1));
                qb.setProjectionMap(colorProjectionMap);
                break;
            case SCHEME_STRIPE:
                // Single stripe
                qb.setTables(ColorDBHelper.TABLE_STRIPES);
                qb.appendWhere(ColorDBHelper.ID + "=" + uri.getLastPathSegment());
                break;
            case SCHEME_STRIPE_COLORS:
                // All colors for a stripe
                qb.setTables(constructColorJoin(projection, sortOrder));
                // SQLite compares column names without regard to case, so "stripeId" matches the
                // color table's stripeid column.
                qb.appendWhere("stripeId=" + uriSegments.get(3));
                qb.setProjectionMap(colorProjectionMap);
                // Any caller sort order is replaced by ascending stripe position.
                // constructColorJoin above still saw the caller's value when it chose the join.
                sortOrder = COLOR_STRIPE_POSITION + " ASC";
                break;
            case SCHEME_STRIPE_COLOR:
                // A single color
                qb.setTables(constructColorJoin(projection, sortOrder));
                // The fandeck and stripe ids in this path are not used; only the color id filters
                // the row.
                qb.appendWhere(ColorDBHelper.TABLE_COLORS + "." + ColorDBHelper.ID
                        + "=" + uri.getLastPathSegment());
                qb.setProjectionMap(colorProjectionMap);
                break;
            case SCHEME_ALL_COLORS:
                // All colors in all fandecks
                qb.setTables(COLORS_STRIPE_FANDECK_JOIN);
                qb.setProjectionMap(colorProjectionMap);
                break;
            case SCHEME_COLOR:
                // Single color
                qb.setTables(COLORS_STRIPE_FANDECK_JOIN);
                qb.appendWhere(ColorDBHelper.TABLE_COLORS + "." + ColorDBHelper.ID
                        + "=" + uri.getLastPathSegment());
                qb.setProjectionMap(colorProjectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        try {
            // No GROUP BY or HAVING is used. Any failure, including a bad column or a missing
            // database, is recorded and yields a null cursor, so callers must handle null.
            Cursor c = qb.query(db.getReadableDatabase(),
                    projection, selection, selectionArgs, null, null,
                    sortOrder);
        // The cursor is registered for change notifications on the request URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }
    
    /**
     * This checks the projection and the first word of the sort order. For example, projection
     * {"color_name", "stripeName"} gives the color-stripe join, and sortOrder "fandeckName DESC"
     * adds the fandeck join. With neither a fandeck nor a stripe column requested, including when
     * both arguments are null, only the color table is used.
     */
    private static String constructColorJoin(String[] projection,
            String sortOrder) {
        String table = ColorDBHelper.TABLE_COLORS;
        List<String> argList = new ArrayList<String>(); 
        if (projection != null)
            argList.addAll(Arrays.asList(projection));
        if (sortOrder != null)
            argList.add(sortOrder.split(" ")[0]);
        if (argList.contains(COLOR_FANDECK_ID)
                || argList.contains(COLOR_FANDECK_NAME)
                || argList.contains(COLOR_FANDECK_SORT_ORDER)) {
            table = COLORS_STRIPE_FANDECK_JOIN;
        } else if (argList.contains(COLOR_STRIPE_ID)
                || argList.contains(COLOR_STRIPE_NAME)) {
            table = COLORS_STRIPE_JOIN;
        } else {
            table = ColorDBHelper.TABLE_COLORS;
        }
        return table;
    }
    
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // IllegalAccessError is an Error, not an Exception, so a caller's catch of Exception will
        // not trap it. The same holds for update and delete below.
        throw new IllegalAccessError("Inserts are not supported");
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new IllegalAccessError("Updates are not supported");
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalAccessError("Deletions are not supported");
    }
    
}
