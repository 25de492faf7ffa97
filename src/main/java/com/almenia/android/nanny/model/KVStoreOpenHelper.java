/*
 * Creates and versions the single SQLite file behind KVDBModel: one table keyed by a text id, with
 * text type and value columns.
 */
package com.almenia.android.nanny.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.almenia.android.nanny.Ln;

public class KVStoreOpenHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "appkvstore";
    /**
     * Primary key; KVDBModel's replace relies on it to keep one row per key.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TYPE = "tt";
    public static final String COLUMN_VALUE = "vv";

    private static final String DATABASE_NAME = "appkvstore.db";
    private static final int DATABASE_VERSION = 1;

    // Database creation SQL statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME + "(" + COLUMN_ID
                    + " text primary key, "
                    + COLUMN_TYPE
                    + " text,"
                    + COLUMN_VALUE + " text "
                    + ");";

    public KVStoreOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Any version bump drops the table and recreates it empty, so stored keys are lost rather than
     * migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Ln.w("Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
