/*
 * Reference-counted wrapper around one SQLite key/value table, extended by typed models. connect
 * opens the database on first use and fires onConnected, and disconnect closes it when the count
 * reaches zero. The typed put and get pairs store every value as text tagged with a type name. The
 * db field is only set inside connect, so connect must run before any put or get.
 */
package com.almenia.android.nanny.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.almenia.android.nanny.Ln;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class KVDBModel {

    private KVStoreOpenHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Number of connect calls not yet matched by a disconnect.
     */
    private AtomicInteger connections = new AtomicInteger(0);
    private Context context;

    /**
     * Only a connect made while no database is open actually opens it; the helper gets the
     * application context rather than the caller's. The stored context is replaced on every call,
     * so getContext returns the most recent one.
     */
    public synchronized void connect(Context context){
        if (db == null){
            dbHelper = new KVStoreOpenHelper(context.getApplicationContext());
            db = dbHelper.getWritableDatabase();
            onConnected(context);
        }
        connections.incrementAndGet();
        this.context = context;
    }

    public synchronized void disconnect() {
        Ln.d("Disconnecting: " + this.getClass().getName());
        // Earlier disconnects only lower the count; the database closes when the last holder lets
        // go.
        int val = this.connections.decrementAndGet();
        if (val == 0) {
            db.close();
            dbHelper.close();
            dbHelper = null;
            db = null;
        }
    }

    protected void put(String key, String value) {
        put(key, "string", value);
    }

    protected void put(String key, boolean value) {
        put(key, "boolean", String.valueOf(value));
    }

    protected void put(String key, int value) {
        put(key, "int", String.valueOf(value));
    }

    protected void put(String key, long value) {
        put(key, "long", String.valueOf(value));
    }

    protected void put(String key, float value) {
        put(key, "float", String.valueOf(value));
    }

    protected void put(String key, double value) {
        put(key, "double", String.valueOf(value));
    }

    /**
     * replace is an insert-or-replace on the primary key, so each key holds one row, and a new put
     * overwrites both its value and its type.
     */
    protected synchronized void put(String key, String type, String value) {
        ContentValues values = new ContentValues();
        values.put(KVStoreOpenHelper.COLUMN_ID, key);
        values.put(KVStoreOpenHelper.COLUMN_TYPE, type);
        values.put(KVStoreOpenHelper.COLUMN_VALUE, value);
        db.replace(KVStoreOpenHelper.TABLE_NAME, null, values);
    }

    protected boolean getBoolean(String key, boolean defaultValue){
        String v = get(key, "boolean");
        return v != null ? Boolean.parseBoolean(v) : defaultValue;
    }

    protected String getString(String key, String defaultValue){
        String v = get(key, "string");
        return v != null ? v : defaultValue;
    }

    protected int getInt(String key, int defaultValue){
        String v = get(key, "int");
        return v != null ? Integer.parseInt(v) : defaultValue;
    }

    protected long getLong(String key, long defaultValue){
        String v = get(key, "long");
        return v != null ? Long.parseLong(v) : defaultValue;
    }

    protected float getFloat(String key, float defaultValue){
        String v = get(key, "float");
        return v != null ? Float.parseFloat(v) : defaultValue;
    }

    protected double getDouble(String key, double defaultValue){
        String v = get(key, "double");
        return v != null ? Double.parseDouble(v) : defaultValue;
    }

    /**
     * Key and type must both match, so a value written with one type is invisible to getters of
     * another. For example, put(k, 5) stores type int, and getLong(k, 0) then finds no row and
     * returns 0. A stored SQL NULL also comes back as null, which the typed getters treat as
     * missing.
     */
    protected synchronized String get(String key, String type){
        Cursor cursor = db.rawQuery("SELECT " + KVStoreOpenHelper.COLUMN_VALUE
                + " FROM " + KVStoreOpenHelper.TABLE_NAME
                + " WHERE " + KVStoreOpenHelper.COLUMN_ID + "=?"
                + " AND " + KVStoreOpenHelper.COLUMN_TYPE + "=?", new String[]{key, type});

        String ret = null;

        if (cursor.moveToFirst()){
            ret = cursor.getString(0);
        }
        cursor.close();

        return ret;
    }

    /**
     * Perform initialization tasks once the database has been opened.
     * @param c Context object passed to the connect() call that opened the database.
     */
    protected abstract void onConnected(Context c);

    protected Context getContext() {
        return context;
    }
}
