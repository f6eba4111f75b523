/*
 * Puts a prebuilt SQLite database of fandecks, stripes and colors, shipped as an app asset, into
 * the app's databases folder, and opens it read-only. deployDatabase must run before the database
 * is opened; it copies the asset only when a read-only open of the target path fails. openDataBase
 * keeps its own read-only connection in the db field, and close releases that connection along
 * with the helper's own one. The onCreate and onUpgrade hooks do nothing, so the schema and rows
 * come only from the copied asset.
 */
package com.evvotec.android.database.client;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ColorDBHelper extends SQLiteOpenHelper {

    /**
     * The same name is used for the asset that is read and for the file written on disk.
     */
    private static final String DB_NAME = "fandecks.db";

    public static final String TABLE_FANDECKS = "fandeck";
    public static final String TABLE_STRIPES = "stripe";
    public static final String TABLE_COLORS = "color";
    public static final String TABLE_SHOPS = "shop";
    public static final String TABLE_STRIPE_COLOR_REFS = "stripe_color";

    public static final String ID = "_id", NAME = "name", DESCRIPTION = "desc",
            TIMESTAMP = "timestamp", POSITION = "pos", CUSTOM = "custom",
            THUMBNAIL = "thumbnail", FANDECKID = "fandeckid", STRIPEID = "stripeid",
            SORT_ORDER = "sort_order", COLOR_SEQ = "seq";

    // cols specific to color table
    public static final String COLOR_CODE = "color_code",
            COLOR_NAME = "color_name",
            RGB = "rgb",
            RGBSTRING = "rgbstring",
            LRV = "lrv",
            LAB_L = "lab_l",
            LAB_A = "lab_a",
            LAB_B = "lab_b",
            LABSTRING = "labstring",
            CMYK_C = "cmyk_c",
            CMYK_M = "cmyk_m",
            CMYK_Y = "cmyk_y",
            CMYK_K = "cmyk_k",
            CMYKSTRING = "cmykstring",
            HSV_H = "hsv_h",
            HSV_S = "hsv_s",
            HSV_V = "hsv_v",
            XYZSTRING = "xyzstring";

    private final Context context;
    private SQLiteDatabase db;

    public ColorDBHelper(Context context) {
        // The helper passes version 2 and no cursor factory; since onCreate and onUpgrade are
        // empty, the version number never triggers schema work here.
        super(context, DB_NAME, null, 2);
        this.context = context;
    }

    private static String getDbFilename(Context ctx)
    {
        // For example, if getFilesDir() is /data/data/p/files, the result is
        // /data/data/p/databases/fandecks.db.
        return ctx.getFilesDir().getParent() + "/databases/" + DB_NAME;
    }

    /**
     * Makes sure the database is copied from the assets (if its not already present).
     *
     * @param ctx context
     */
    public static void deployDatabase(final Context ctx)
    {
        // check if database already exists
        if (!isDatabaseCopied(ctx)) {
            // If not, copy the database packed in the assets
            try {
                Log.i("SpaApp", "ColorDBHelper deployDatabase voor copyDatabase");
                // The copy runs only when the probe below could not open the file, so an existing
                // database is never overwritten.
                copyDatabase(ctx);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i("SpaApp", "ColorDBHelper deployDatabase catch IOException - throw new Error " + e, e);
                // The IOException is recorded and then rethrown as an Error; the catch below does
                // not handle it, because it guards only the try block.
                throw new Error("Error copying database", e);
            } catch (Error err) {
                Log.i("SpaApp", "ColorDBHelper deployDatabase catch Error " + err, err);
                // An Error raised during the copy itself is logged and recorded but not rethrown,
                // so deployDatabase returns as if it had succeeded.
                FirebaseCrashlytics.getInstance().recordException(err);
            }

        }
    }

    private static boolean isDatabaseCopied(final Context ctx)
    {
        boolean exist = false;
        SQLiteDatabase checkDb = null;

        try {
            // A read-only open serves as the existence test, and any SQLiteException counts as
            // "not copied".
            checkDb = SQLiteDatabase.openDatabase(getDbFilename(ctx), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // database doesn't exist
        }

        if (checkDb != null) {
            // database exists, close and return true
            checkDb.close();
            exist = true;
        }

        return exist;
    }

    private static void copyDatabase(final Context ctx) throws IOException
    {
        InputStream databaseInputStream = null;
        OutputStream databaseOutputStream = null;
        try {
            File dbFile = new File(getDbFilename(ctx));
            // The asset is written to a sibling ".tmp" file first, so the final path only ever
            // receives a fully written copy through the rename.
            File tmpFile = new File(dbFile.getPath() + ".tmp");
            // This creates the databases directory if it is missing; without it the
            // FileOutputStream below would fail.
            FileUtils.forceMkdir(dbFile.getParentFile());
            tmpFile.createNewFile();
            databaseInputStream = ctx.getAssets().open(DB_NAME);

            databaseOutputStream = new FileOutputStream(tmpFile);
            IOUtils.copy(databaseInputStream, databaseOutputStream);
            databaseOutputStream.flush();
            databaseOutputStream.close();
            // If the rename fails, the caller gets an IOException, and the temporary file stays in
            // place.
            if (!tmpFile.renameTo(dbFile)) {
                throw new IOException("Could not move copied database into place");
            }
        } finally {
            // These calls close whatever was opened if an exception cut the copy short; closing
            // the already closed output stream a second time is harmless.
            IOUtils.closeQuietly(databaseInputStream);
            IOUtils.closeQuietly(databaseOutputStream);
        }
    }

    public void openDataBase() throws SQLException {
        // This connection is separate from the one getReadableDatabase() manages, and it replaces
        // any earlier one without closing it.
        db = SQLiteDatabase.openDatabase(getDbFilename(context), null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public synchronized void close() {
        if (db != null)
            db.close();
        // The helper's own connection, if one was opened, is closed after the manual one.
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }
}
