package com.evvotec.android.database.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Content provider over ClientDBHelper. setApplicationPackage must run before any URI helper or
 * provider method, because the static URIs and matcher are null until it does.
 */
public class ClientProvider extends ContentProvider implements ColorProvider {

    // CLIENT related scheme parts
    public static final String CLIENT_ID = "_id";
    public static final String CLIENT_NOTES = "note";

    // PHOTO related scheme parts
    public static final String PHOTOS_DIR = "photos";
    public static final String PHOTO_ID = "_id";
    public static final String PHOTO_WHITE_BALANCE = "white_balance";
    public static final String PHOTO_SATURATION = "saturation";
    public static final String PHOTO_PICKER_POSITION = "picker_position";
    public static final String PHOTO_BITMAP = "bitmap";

    // PALETTE related scheme parts
    public static final String PALETTES_DIR = "palettes";
    public static final String PALETTE_ID = "_id";
    public static final String PALETTE_NAME = "name";

    // COLOR related scheme parts
    public static final String COLORS_DIR = "colors";

    // URI base paths
    private static final String CLIENTS_BASE_PATH = "clients";
    private static final String PHOTOS_BASE_PATH = PHOTOS_DIR;
    private static final String PALETTES_BASE_PATH = PALETTES_DIR;

    public static Uri CLIENTS_URI;
    public static Uri PALETTES_URI;
    public static Uri PHOTOS_URI;

    private static final String CLIENT_ITEM_TYPE = "vnd.android.cursor.item/ppg-client";
    private static final String PHOTO_ITEM_TYPE = "vnd.android.cursor.item/ppg-photo";
    private static final String PALETTE_ITEM_TYPE = "vnd.android.cursor.item/ppg-palette";

    private static final int SCHEME_CLIENTS = 110;
    private static final int SCHEME_CLIENT = 115;
    private static final int SCHEME_CLIENT_PHOTOS = 120;
    private static final int SCHEME_CLIENT_PHOTO = 130;
    private static final int SCHEME_CLIENT_PALETTES = 140;
    private static final int SCHEME_CLIENT_PALETTE = 150;
    private static final int SCHEME_CLIENT_PALETTE_COLORS = 160;
    private static final int SCHEME_CLIENT_PALETTE_COLOR = 170;
    private static final int SCHEME_PALETTES = 180;
    private static final int SCHEME_PALETTE = 190;
    private static final int SCHEME_PALETTE_COLORS = 200;
    private static final int SCHEME_PALETTE_COLOR = 210;
    private static final int SCHEME_PHOTOS = 220;
    private static final int SCHEME_PHOTO = 230;

    private static UriMatcher URI_MATCHER;
    private ClientDBHelper dbHelper;

    /**
     * Builds the content URIs and the URI matcher for the given application package.
     */
    public static void setApplicationPackage(@NonNull String packageName) {
        // The authority must match the provider's declared authority, or no URI will ever match.
        String authority = packageName + ".ClientProvider";
        CLIENTS_URI = Uri.parse("content://" + authority + "/" + CLIENTS_BASE_PATH);
        PALETTES_URI = Uri.parse("content://" + authority + "/" + PALETTES_BASE_PATH);
        PHOTOS_URI = Uri.parse("content://" + authority + "/" + PHOTOS_BASE_PATH);

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(authority, CLIENTS_BASE_PATH, SCHEME_CLIENTS);
        URI_MATCHER.addURI(authority, CLIENTS_BASE_PATH + "/#", SCHEME_CLIENT);
        URI_MATCHER.addURI(authority, PALETTES_BASE_PATH, SCHEME_PALETTES);
        URI_MATCHER.addURI(authority, PALETTES_BASE_PATH + "/#", SCHEME_PALETTE);
        // Registers the palettes path a second time with the same code, so it has no extra effect.
        URI_MATCHER.addURI(authority, PALETTES_BASE_PATH, SCHEME_PALETTES);
        URI_MATCHER.addURI(authority, PALETTES_BASE_PATH + "/#/" + COLORS_DIR, SCHEME_PALETTE_COLORS);
        URI_MATCHER.addURI(authority, PALETTES_BASE_PATH + "/#/" + COLORS_DIR + "/#", SCHEME_PALETTE_COLOR);
        URI_MATCHER.addURI(authority, PHOTOS_BASE_PATH, SCHEME_PHOTOS);
        URI_MATCHER.addURI(authority, PHOTOS_BASE_PATH + "/#", SCHEME_PHOTO);
        // Client paths reuse the photos and palettes path names as their nested segments, for
        // example "clients/5/photos/2".
        URI_MATCHER.addURI(authority, CLIENTS_BASE_PATH + "/#/" + PHOTOS_BASE_PATH, SCHEME_CLIENT_PHOTOS);
        URI_MATCHER.addURI(authority, CLIENTS_BASE_PATH + "/#/" + PHOTOS_BASE_PATH + "/#", SCHEME_CLIENT_PHOTO);
        URI_MATCHER.addURI(authority, CLIENTS_BASE_PATH + "/#/" + PALETTES_BASE_PATH, SCHEME_CLIENT_PALETTES);
        URI_MATCHER.addURI(authority, CLIENTS_BASE_PATH + "/#/" + PALETTES_BASE_PATH + "/#", SCHEME_CLIENT_PALETTE);
        URI_MATCHER.addURI(authority, CLIENTS_BASE_PATH + "/#/" + PALETTES_BASE_PATH + "/#/" + COLORS_DIR, SCHEME_CLIENT_PALETTE_COLORS);
        URI_MATCHER.addURI(authority, CLIENTS_BASE_PATH + "/#/" + PALETTES_BASE_PATH + "/#/" + COLORS_DIR + "/#", SCHEME_CLIENT_PALETTE_COLOR);
    }

    public static Uri clientUri(long client_id) {
        return ContentUris.withAppendedId(CLIENTS_URI, client_id);
    }

    public static Uri paletteUri(long palette_id) {
        return ContentUris.withAppendedId(PALETTES_URI, palette_id);
    }

    public static Uri photoUri(long photo_id) {
        return ContentUris.withAppendedId(PHOTOS_URI, photo_id);
    }

    public static Uri clientPhotosUri(long client_id) {
        return CLIENTS_URI.buildUpon().appendPath(String.valueOf(client_id)).appendPath(PHOTOS_BASE_PATH).build();
    }

    public static Uri clientPalettesUri(long client_id) {
        return CLIENTS_URI.buildUpon().appendPath(String.valueOf(client_id)).appendPath(PALETTES_BASE_PATH).build();
    }

    /**
     * Here the photo_number is the photo row id, since a query on this URI filters on ID alongside
     * client_id.
     */
    public static Uri photoUri(long client_id, int photo_number) {
        return ContentUris.withAppendedId(clientPhotosUri(client_id), photo_number);
    }

    public static Uri paletteUri(long client_id, int palette_number) {
        return ContentUris.withAppendedId(clientPalettesUri(client_id), palette_number);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ClientDBHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        List<String> uriSegments = uri.getPathSegments();

        // Path segment positions follow the patterns registered above: index 1 is the first #,
        // index 3 the second and index 5 the third, as in "clients/5/palettes/3/colors/9".
        switch (URI_MATCHER.match(uri)) {
            case SCHEME_CLIENTS:
                // Returns straight away, ignoring the projection, selection and sort.
                Cursor clients = buildClientsUnion();
                clients.setNotificationUri(getContext().getContentResolver(), uri);
                return clients;
            case SCHEME_CLIENT: //every field of CLIENT_DIR
                builder.setTables(ClientDBHelper.TABLE_CLIENT);
                builder.appendWhere(ClientDBHelper.ID + "=" + uriSegments.get(1));
                break;
            case SCHEME_CLIENT_PHOTOS: // list of photos for CLIENT_DIR
                builder.setTables(ClientDBHelper.TABLE_PHOTO);
                builder.appendWhere(ClientDBHelper.CLIENT_ID + "=" + uriSegments.get(1));
                break;
            case SCHEME_CLIENT_PHOTO: // every field of one photo for CLIENT_DIR (with #)
                builder.setTables(ClientDBHelper.TABLE_PHOTO);
                builder.appendWhere(ClientDBHelper.CLIENT_ID + "=" + uriSegments.get(1));
                builder.appendWhere(" AND ");
                builder.appendWhere(ClientDBHelper.ID + "=" + uriSegments.get(3));
                break;
            case SCHEME_CLIENT_PALETTES: //list of palettes for CLIENT_DIR
                builder.setTables(ClientDBHelper.TABLE_PALETTE);
                // The palette table as created has no client_id column, so a filter on client_id
                // here depends on the schema including one.
                builder.appendWhere(ClientDBHelper.CLIENT_ID + "=" + uriSegments.get(1));
                break;
            case SCHEME_CLIENT_PALETTE: //every field of one palette for CLIENT_DIR (with #)
                builder.setTables(ClientDBHelper.TABLE_PALETTE);
                builder.appendWhere(ClientDBHelper.CLIENT_ID + "=" + uriSegments.get(1));
                builder.appendWhere(" AND ");
                builder.appendWhere(ClientDBHelper.ID + "=" + uriSegments.get(3));
                break;
            case SCHEME_CLIENT_PALETTE_COLORS: //list of colors in palette for CLIENT_DIR
                builder.setTables(ClientDBHelper.TABLE_COLOR);
                // Only the palette id is used; the client id in the URI is not checked.
                builder.appendWhere(ClientDBHelper.PALETTE_ID + "=" + uriSegments.get(3));
                break;
            case SCHEME_CLIENT_PALETTE_COLOR: //every field of one color in palette for CLIENT_DIR (with #)
                builder.setTables(ClientDBHelper.TABLE_COLOR);
                builder.appendWhere(ClientDBHelper.ID + "=" + uriSegments.get(5));
                break;
            case SCHEME_PALETTES: // list all palettes
                builder.setTables(ClientDBHelper.TABLE_PALETTE);
                break;
            case SCHEME_PALETTE: //every field of one palette (unique)
                builder.setTables(ClientDBHelper.TABLE_PALETTE);
                builder.appendWhere(ClientDBHelper.ID + "=" + uriSegments.get(1));
                break;
            case SCHEME_PALETTE_COLORS: // list of colors in palette (unique)
                builder.setTables(ClientDBHelper.TABLE_COLOR);
                builder.appendWhere(ClientDBHelper.PALETTE_ID + "=" + uriSegments.get(1));
                break;
            case SCHEME_PALETTE_COLOR: //every field of one color in palette (unique)
                builder.setTables(ClientDBHelper.TABLE_COLOR);
                builder.appendWhere(ClientDBHelper.ID + "=" + uriSegments.get(3));
                break;
            case SCHEME_PHOTOS: // list all photos
                builder.setTables(ClientDBHelper.TABLE_PHOTO);
                break;
            case SCHEME_PHOTO: //every field of one photo (unique)
                builder.setTables(ClientDBHelper.TABLE_PHOTO);
                builder.appendWhere(ClientDBHelper.ID + "=" + uriSegments.get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor re-query when a notifyChange is sent for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private Cursor buildClientsUnion() {
        // UNION removes duplicates, so each client id appears once even when it shows up in
        // several tables.
        String[] uniondQueries = new String[]{
                "SELECT " + ClientDBHelper.ID + " from " + ClientDBHelper.TABLE_CLIENT,
                "SELECT " + ClientDBHelper.CLIENT_ID + " from " + ClientDBHelper.TABLE_PHOTO,
                "SELECT " + ClientDBHelper.CLIENT_ID + " from " + ClientDBHelper.TABLE_PALETTE,
        };
        String uniondQuery = new SQLiteQueryBuilder().buildUnionQuery(uniondQueries, null, null);
        return dbHelper.getReadableDatabase().rawQuery(uniondQuery, null);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // List URIs get a dir type and single-row URIs an item type.
        switch (URI_MATCHER.match(uri)) {
            case SCHEME_CLIENTS:  // list all clients
                return "vnd.android.cursor.dir/ppg-client";
            case SCHEME_CLIENT: //every field of one client (unique)
                return CLIENT_ITEM_TYPE;
            case SCHEME_CLIENT_PHOTOS: // list of photos for CLIENT_DIR
            case SCHEME_PHOTOS: // list all photos
                return "vnd.android.cursor.dir/ppg-photo";
            case SCHEME_CLIENT_PHOTO: // every field of one photo for CLIENT_DIR (with #)
            case SCHEME_PHOTO: //every field of one photo (unique)
                return PHOTO_ITEM_TYPE;
            case SCHEME_PALETTES:
            case SCHEME_CLIENT_PALETTES: //list of palettes for CLIENT_DIR
                return "vnd.android.cursor.dir/ppg-palette";
            case SCHEME_PALETTE:
            case SCHEME_CLIENT_PALETTE: //every field of one palette for CLIENT_DIR (with #)
                return PALETTE_ITEM_TYPE;
            case SCHEME_CLIENT_PALETTE_COLORS: //list of colors in palette for CLIENT_DIR
            case SCHEME_PALETTE_COLORS: // list of colors in palette (unique)
                return "vnd.android.cursor.dir/ppg-color";
            case SCHEME_CLIENT_PALETTE_COLOR: //every field of one color in palette for CLIENT_DIR (with #)
            case SCHEME_PALETTE_COLOR: //every field of one color in palette (unique)
                return "vnd.android.cursor.item/ppg-color";
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        List<String> pathSegments = uri.getPathSegments();
        String table;
        boolean uriAppendId = false;

        switch (URI_MATCHER.match(uri)) {

            case SCHEME_CLIENT: // every field of one client (unique)
                // The client row id comes from the URI and overwrites any id in values; the values
                // object passed in is changed.
                values.put(ClientDBHelper.ID, Integer.valueOf(pathSegments.get(1)));
                table = ClientDBHelper.TABLE_CLIENT;
                break;
            case SCHEME_CLIENT_PHOTOS: // list of photos for CLIENT_DIR
                values.put(ClientDBHelper.CLIENT_ID, Integer.valueOf(pathSegments.get(1)));
                table = ClientDBHelper.TABLE_PHOTO;
                // For directory inserts the new row id is appended, for example "clients/5/photos"
                // becomes "clients/5/photos/12".
                uriAppendId = true;
                break;
            case SCHEME_CLIENT_PHOTO: // every field of one photo for CLIENT_DIR (with #)
                values.put(ClientDBHelper.CLIENT_ID, Integer.valueOf(pathSegments.get(1)));
                values.put(ClientDBHelper.ID, Integer.valueOf(pathSegments.get(3)));
                table = ClientDBHelper.TABLE_PHOTO;
                break;
            case SCHEME_CLIENT_PALETTES: //list of palettes for CLIENT_DIR
                values.put(ClientDBHelper.CLIENT_ID, Integer.valueOf(pathSegments.get(1)));
                table = ClientDBHelper.TABLE_PALETTE;
                uriAppendId = true;
                break;
            case SCHEME_CLIENT_PALETTE: //every field of one palette for CLIENT_DIR (with #)
                values.put(ClientDBHelper.CLIENT_ID, Integer.valueOf(pathSegments.get(1)));
                values.put(ClientDBHelper.ID, Integer.valueOf(pathSegments.get(3)));
                table = ClientDBHelper.TABLE_PALETTE;
                break;
            case SCHEME_CLIENT_PALETTE_COLORS: //list of colors in palette for CLIENT_DIR
                values.put(ClientDBHelper.PALETTE_ID, Integer.valueOf(pathSegments.get(3)));
                table = ClientDBHelper.TABLE_COLOR;
                uriAppendId = true;
                break;
            case SCHEME_PALETTES: // list all palettes
                table = ClientDBHelper.TABLE_PALETTE;
                uriAppendId = true;
                break;
            case SCHEME_PALETTE_COLORS: // list of colors in palette (unique)
                values.put(ClientDBHelper.PALETTE_ID, Integer.valueOf(pathSegments.get(1)));
                table = ClientDBHelper.TABLE_COLOR;
                uriAppendId = true;
                break;
            case SCHEME_PHOTOS: // list all photos
                table = ClientDBHelper.TABLE_PHOTO;
                uriAppendId = true;
                break;
            case SCHEME_PHOTO: //every field of one photo (unique)
                values.put(ClientDBHelper.ID, Integer.valueOf(pathSegments.get(1)));
                table = ClientDBHelper.TABLE_PHOTO;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert(table, null, values);
        // insert returns -1 on failure; in that case observers are not notified and null is
        // returned.
        if (id != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            return (uriAppendId) ? ContentUris.withAppendedId(uri, id) : uri;
        } else {
            return null;
        }
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, String[] selectionArgs) {
        List<String> pathSegments = uri.getPathSegments();
        // Caller's selection is kept and the URI condition is ANDed on after it.
        StringBuilder selectionBuilder = new StringBuilder((selection == null || selection.isEmpty()) ? "" : "(" + selection + ")");

        String table;
        boolean isUriSelection = true;
        // The separator is added only when the caller gave a selection, so an empty selection does
        // not start with " AND ".
        if (selectionBuilder.length() > 0) selectionBuilder.append(" AND ");

        switch (URI_MATCHER.match(uri)) {
            case SCHEME_CLIENT: //every field of one client (unique)
                isUriSelection = false;
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(1));
                table = ClientDBHelper.TABLE_CLIENT;
                break;
            case SCHEME_CLIENT_PHOTO: // every field of one photo for CLIENT_DIR (with #)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(3));
                table = ClientDBHelper.TABLE_PHOTO;
                break;
            case SCHEME_CLIENT_PALETTE: //every field of one palette for CLIENT_DIR (with #)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(3));
                table = ClientDBHelper.TABLE_PALETTE;
                break;
            case SCHEME_CLIENT_PALETTE_COLORS: //list of colors in palette for CLIENT_DIR
                selectionBuilder.append(ClientDBHelper.PALETTE_ID + "=" + pathSegments.get(3));
                table = ClientDBHelper.TABLE_COLOR;
                break;
            case SCHEME_CLIENT_PALETTE_COLOR: //every field of one color in palette for CLIENT_DIR (with #)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(5));
                table = ClientDBHelper.TABLE_COLOR;
                break;
            case SCHEME_PALETTE: //every field of one palette
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(1));
                table = ClientDBHelper.TABLE_PALETTE;
                break;
            case SCHEME_PALETTE_COLORS: // list of colors in palette
                selectionBuilder.append(ClientDBHelper.PALETTE_ID + "=" + pathSegments.get(1));
                table = ClientDBHelper.TABLE_COLOR;
                break;
            case SCHEME_PALETTE_COLOR: //every field of one color in palette (unique)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(3));
                table = ClientDBHelper.TABLE_COLOR;
                break;
            case SCHEME_PHOTO: //every field of one photo (unique)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(1));
                table = ClientDBHelper.TABLE_PHOTO;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (selectionBuilder.length() > 0)
            selection = selectionBuilder.toString();
        else
            selection = null;
        // The id values are pasted into the SQL text, but the UriMatcher's # pattern only admits
        // digits.
        // Palettes and photos of a client are removed first, in one transaction with the client
        // row. A client listed only through its photos or palettes has no row of its own, so the
        // transaction commits whether or not a client row was deleted.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int usedItems;
        db.beginTransaction();
        try {
            if (!isUriSelection) {
                db.delete(ClientDBHelper.TABLE_PALETTE, ClientDBHelper.CLIENT_ID + "=" + pathSegments.get(1), null);
                db.delete(ClientDBHelper.TABLE_PHOTO, ClientDBHelper.CLIENT_ID + "=" + pathSegments.get(1), null);
            }
            usedItems = db.delete(table, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // except for client deletions, observers of the URI without its last path segment are notified
        Uri uriToUpdate = (isUriSelection) ? Uri.parse(uri.toString().substring(0, uri.toString().length() - uri.getLastPathSegment().length())) : uri;
        getContext().getContentResolver().notifyChange(uriToUpdate, null);
        return usedItems;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        List<String> pathSegments = uri.getPathSegments();
        StringBuilder selectionBuilder = new StringBuilder((selection == null) ? "" : selection);
        // Defaults to the palette table, which the two palette cases below rely on because they do
        // not set it.
        String table = ClientDBHelper.TABLE_PALETTE;
        if (selectionBuilder.length() > 0) selectionBuilder.append(" AND ");

        switch (URI_MATCHER.match(uri)) {

            case SCHEME_CLIENT: //every field of one client (unique)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(1));
                table = ClientDBHelper.TABLE_CLIENT;
                break;
            case SCHEME_CLIENT_PHOTO: // every field of one photo for CLIENT_DIR (with #)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(3));
                table = ClientDBHelper.TABLE_PHOTO;
                break;
            case SCHEME_CLIENT_PALETTE: //every field of one palette for CLIENT_DIR (with #)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(3));
                break;
            case SCHEME_PALETTE: //every field of one palette (unique)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(1));
                break;
            case SCHEME_PHOTO: //every field of one photo (unique)
                selectionBuilder.append(ClientDBHelper.ID + "=" + pathSegments.get(1));
                table = ClientDBHelper.TABLE_PHOTO;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (selectionBuilder.length() > 0)
            selection = selectionBuilder.toString();
        else
            selection = null;
        int usedItems = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        // Unlike delete, the exact URI is notified, even when no rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return usedItems;
    }
}
