/*
 * Backs the tests' content URIs with one in-memory SQLite database holding a media and a contacts
 * table. register() sets the provider up under both authorities and makes the second instance use
 * the first one's database. The helpers audio, contact and read seed and inspect that database
 * directly. Every ContentProvider call picks its table from the URI authority. When the last path
 * segment is all digits, where and args add an _id = ? condition bound to that segment.
 */
package com.fenrivex;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * Plays the device's media store ("media") and contacts provider ("com.android.contacts") for the
 * tests, on an in-memory database. A URI ending in a number addresses that row.
 */
public class DeviceProvider extends ContentProvider {

    static final Uri MEDIA = Uri.parse("content://media/external/audio/media");
    static final Uri CONTACTS = Uri.parse("content://com.android.contacts/contacts");

    SQLiteDatabase db;

    /** Registers one provider for both authorities and returns it. */
    static DeviceProvider register() {
        DeviceProvider p = Robolectric.setupContentProvider(DeviceProvider.class, "media");
        DeviceProvider contacts = Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        // Robolectric makes a separate instance per authority, each with its own database from
        // onCreate. Closing the contacts instance's database and pointing it at the first one puts
        // both tables in one database, which the returned provider alone can seed.
        contacts.db.close();
        contacts.db = p.db;
        return p;
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a memory-backed database, so every register() starts with empty
        // tables whose ids begin again at 1.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, duration INTEGER,"
                + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT,"
                + " last_time_contacted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds a media row: title, path, duration in ms, and the kind column set to 1 (or null). */
    long audio(String title, String path, long duration, String kind) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("_data", path);
        v.put("duration", duration);
        // kind is used as a column name, so it must be one of the four is_* columns; null leaves
        // all four at their default 0.
        if (kind != null) {
            v.put(kind, 1);
        }
        // Returns the new _id; with INTEGER PRIMARY KEY the ids count up from 1 in insert order,
        // and SQLiteDatabase.insert gives -1 on failure.
        return db.insert("media", null, v);
    }

    long contact(String name, String ringtone) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("custom_ringtone", ringtone);
        return db.insert("contacts", null, v);
    }

    /** One column of the row a URI addresses, or null. */
    String read(Uri uri, String column) {
        Cursor c = query(uri, new String[]{column}, null, null, null);
        try {
            // Only the first matching row is read, and getString gives an INTEGER column as text:
            // is_notification 1 reads as "1".
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String table(Uri uri) {
        // Any authority other than media, an unknown one included, goes to the contacts table.
        return "media".equals(uri.getAuthority()) ? "media" : "contacts";
    }

    private static boolean hasId(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the id
        // condition: "a = ? OR b = ?" becomes "(a = ? OR b = ?) AND _id = ?".
        return TextUtils.isEmpty(selection) ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] args) {
        if (!hasId(uri)) {
            return args;
        }
        // The id goes last to match the _id = ? that where puts last; Arrays.copyOf leaves the
        // caller's array as it was.
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = uri.getLastPathSegment();
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every media URI reports this one type whatever the file; contacts URIs report null.
        return "media".equals(uri.getAuthority()) ? "audio/x-wav" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new id is appended to the given URI, so an insert at MEDIA yields MEDIA/<id>, and a
        // failed insert appends -1.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update reuse where and args, so a row URI affects at most that row.
        return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }
}
