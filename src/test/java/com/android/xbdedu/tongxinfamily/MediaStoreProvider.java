/*
 * Backs the "media" content authority in tests with one in-memory SQLite table whose kind column
 * holds the second path segment of the URI (images, video or file), so one table serves all three
 * collections. query, update and delete filter by that kind and, for an item URI, by its id;
 * insert derives path, bucket and date columns from the file. openFile opens the file at a row's
 * _data path, and call("scan_file") replaces a path's row using the MIME type guessed from its
 * name.
 */
package com.android.xbdedu.tongxinfamily;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Test stand-in for the device's media store (authority "media"), which Robolectric lacks: rows of
 * content://media/external/{images|video|file}/media in SQLite, files at their _data paths, the "scan_file" call.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Created in onCreate; rows live only as long as this provider instance.
     */
    private SQLiteDatabase db;

    public static MediaStoreProvider install() {
        // Robolectric creates the provider, calls onCreate and registers it under
        // MediaStore.AUTHORITY, returning the instance.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, kind TEXT, _data TEXT, _display_name TEXT, mime_type TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        List<String> s = uri.getPathSegments();
        String w = "kind=" + DatabaseUtils.sqlEscapeString(s.get(1)) + (s.size() > 3 ? " AND _id=" + ContentUris.parseId(uri) : "");
        // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
        // match past the kind and id.
        return TextUtils.isEmpty(selection) ? w : w + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // as since Android 10: no GROUP BY smuggled into a selection, no aggregate in a projection
        if (selection != null && selection.toLowerCase().contains("group by")
                || projection != null && Arrays.toString(projection).contains("("))
            throw new IllegalArgumentException("Invalid token in " + selection + " / " + Arrays.toString(projection));
        // Selection args are bound by SQLite and the sort order is passed on unchanged.
        return db.query("media", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so the caller's values are left as they were.
        ContentValues v = new ContentValues(values);
        v.put("kind", uri.getPathSegments().get(1));
        // Without a _data path the file goes into the public Pictures directory, its name prefixed
        // with System.nanoTime so two inserts with the same display name get different paths.
        if (v.getAsString("_data") == null)
            v.put("_data", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    System.nanoTime() + "_" + v.getAsString("_display_name")).getPath());
        File f = new File(v.getAsString("_data"));
        // Files in the same directory share a bucket id, the hash of the lower-cased parent path;
        // for DCIM/Camera/a.jpg the bucket name is "Camera".
        v.put("bucket_id", f.getParent().toLowerCase().hashCode());
        v.put("bucket_display_name", f.getParentFile().getName());
        if (!v.containsKey("_display_name")) v.put("_display_name", f.getName());
        // In seconds; File.lastModified gives 0 when the file does not exist.
        if (!v.containsKey("date_modified")) v.put("date_modified", f.lastModified() / 1000);
        // SQLiteDatabase.insert returns -1 on failure, which would yield a URI ending in -1.
        return ContentUris.withAppendedId(uri, db.insert("media", null, v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("media", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("media", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Goes through query, so the kind and id filters apply; a URI with no row raises
        // FileNotFoundException.
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File f = new File(c.getString(0));
            // Creating the parent directories lets a write mode open a file that does not exist
            // yet.
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The scanner: (re)adds the file's row, kind and MIME type from its name. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        // Any method other than scan_file gets null.
        if (!"scan_file".equals(method)) return null;
        String mime = URLConnection.guessContentTypeFromName(path);
        // Kind from the guessed MIME type: "a.png" gives image/png and so images, "a.mp4" video,
        // and an unknown extension null and so file.
        String kind = mime == null ? "file" : mime.startsWith("image/") ? "images" : mime.startsWith("video/") ? "video" : "file";
        Uri base = Uri.parse("content://media/external/" + kind + "/media");
        // The path's old row is removed first, so rescanning leaves at most one row for it.
        delete(base, "_data=?", new String[]{path});
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("mime_type", mime);
        Bundle out = new Bundle();
        // A row is added only when the file exists; scanning a missing path still deletes its old
        // row and returns a null stream URI.
        out.putParcelable(Intent.EXTRA_STREAM, new File(path).isFile() ? insert(base, v) : null);
        return out;
    }
}
