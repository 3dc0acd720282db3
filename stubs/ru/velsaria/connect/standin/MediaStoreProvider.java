/*
 * Stand-in for the device's MediaStore (images and video), which Robolectric does not have.
 * Registered for authority "media" under Robolectric, it keeps rows in an in-memory SQLite
 * table and each item's bytes in a file named by its id, and answers the app's queries on
 * content://media/external/file and external/(images|video)/media[/ID]. Like the device's
 * media store, it reports an item URI's type as the row's mime_type (null for no such row),
 * so that typed opens such as ContentResolver.loadThumbnail find the item.
 */
package ru.velsaria.connect.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;
    private File dir;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, _size INTEGER DEFAULT 0, media_type INTEGER,"
                + " date_added INTEGER DEFAULT (strftime('%s','now')), relative_path TEXT,"
                + " is_pending INTEGER DEFAULT 0)");
        dir = new File(getContext().getFilesDir(), "media-store");
        dir.mkdirs();
        return true;
    }

    /** The selection narrowed to the URI's media type and, for an item URI, its id. */
    private static String where(Uri uri, String selection) {
        String where = selection == null ? "1" : "(" + selection + ")";
        if (!uri.getPathSegments().get(1).equals("file")) where += " AND media_type=?";
        if (uri.getPathSegments().size() > 3) where += " AND _id=?";
        return where;
    }

    /** The selection's arguments, then the values that where() adds. */
    private static String[] args(Uri uri, String[] args) {
        List<String> all = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
        String type = uri.getPathSegments().get(1);
        if (!type.equals("file")) all.add(type.equals("video") ? "3" : "1");
        if (uri.getPathSegments().size() > 3) all.add(uri.getLastPathSegment());
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File[] written = dir.listFiles();
        for (File file : written == null ? new File[0] : written) {
            db.execSQL("UPDATE files SET _size=? WHERE _id=?", new Object[] {file.length(), file.getName()});
        }
        return db.query("files", projection, where(uri, selection), args(uri, args), null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media_type", uri.getPathSegments().get(1).equals("video") ? 3 : 1);
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        new File(dir, String.valueOf(ContentUris.parseId(uri))).delete();
        return db.delete("files", where(uri, selection), args(uri, args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, String.valueOf(ContentUris.parseId(uri))),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() <= 3) return null;
        try (Cursor row = db.query("files", new String[] {"mime_type"}, where(uri, null), args(uri, null),
                null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
