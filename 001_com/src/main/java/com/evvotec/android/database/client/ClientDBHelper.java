/*
 * SQLite helper for the version-1 clientsDB.db file, which holds client notes, photos with white
 * balance, saturation, picker position and an image blob, named palettes, and colors that belong
 * to a palette. onCreate builds the four tables from the string constants. onOpen turns on foreign
 * keys for writable connections so that deleting a palette cascades to its colors. onUpgrade drops
 * and recreates every table. ClientProvider builds its queries from these column constants.
 */
package com.evvotec.android.database.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClientDBHelper extends SQLiteOpenHelper implements ColorProvider {

    /**
     * Taking the provider's "_id" value makes every table's key the column the provider names in
     * its URIs and selections.
     */
    public static final String ID = ClientProvider.CLIENT_ID;

    public static final String TABLE_CLIENT = "client";
    public static final String NOTE = "note";

    public static final String TABLE_PHOTO = "photo";
    public static final String CLIENT_ID = "client_id";
    public static final String BITMAP = "bitmap";
    public static final String WHITE_BALANCE = "white_balance";
    public static final String SATURATION = "saturation";
    public static final String PICKER_POSITION = "picker_position";


    public static final String TABLE_PALETTE = "palette";
    public static final String NAME = "name";

    public static final String TABLE_COLOR = "color";
    public static final String PALETTE_ID = "palette_id";
    public static final String COLOR_ID = "color_id";


    /**
     * The client key has no autoincrement, and ClientProvider's insert for a client always
     * supplies the id from the URI.
     */
    private static final String CREATE_TABLE_CLIENT =
            "create table " + TABLE_CLIENT + " (" +
                    ID + " integer primary key, " +
                    NOTE + " text" +
                    ");";

    /**
     * client_id here has no foreign key, so nothing cascades from the client table; ClientProvider
     * deletes a client's photos itself in the same transaction.
     */
    private static final String CREATE_TABLE_PHOTO =
            "create table " + TABLE_PHOTO + " (" +
                    ID + " integer primary key autoincrement, " +
                    CLIENT_ID + " integer, " +
                    WHITE_BALANCE + " real, " +
                    SATURATION + " real, " +
                    PICKER_POSITION + " text, " +
                    BITMAP + " blob" +
                    ");";

    private static final String CREATE_TABLE_PALETTE =
            "create table " + TABLE_PALETTE + " (" +
                    ID + " integer primary key autoincrement, " +
                    NAME + " text" +
                    ");";

    /**
     * color_code and rgb are not null, so an insert missing either one fails,
     * SQLiteDatabase.insert returns -1, and ClientProvider's insert returns null.
     */
    private static final String CREATE_TABLE_COLOR =
            "create table " + TABLE_COLOR + " (" +
                    ID + " integer primary key autoincrement, " +
                    PALETTE_ID + " integer REFERENCES " + TABLE_PALETTE + "(" + ID + ") ON DELETE CASCADE" + ", " +
                    "color_name" + " text" + "," +
                    "color_code" + " text not null" + "," +
                    "rgb" + " integer not null" + "," +
                    COLOR_ID + " integer" + "," +
                    "lrv" + " text" + "," +
                    "lab_l" + " real" + "," +
                    "lab_a" + " real" + "," +
                    "lab_b" + " real" + "," +
                    "cmyk_c" + " real" + "," +
                    "cmyk_m" + " real" + "," +
                    "cmyk_y" + " real" + "," +
                    "cmyk_k" + " real" + "," +
                    "stripeName" + " text" + "," +
                    "fandeckId" + " integer" + "," +
                    "fandeckName" + " text" + "," +
                    "custom" + " text" +
                    ");";


    public ClientDBHelper(Context context) {
        // Raising the version number makes onUpgrade run on existing installs, and it deletes all
        // stored rows.
        super(context, "clientsDB.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CLIENT);
        db.execSQL(CREATE_TABLE_PHOTO);
        db.execSQL(CREATE_TABLE_PALETTE);
        db.execSQL(CREATE_TABLE_COLOR);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever oldVersion is, so an upgrade keeps no data.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PALETTE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COLOR);
        onCreate(db);
    }
}
