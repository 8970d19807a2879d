/*
 * Serves one fixed file as read-only, for the installer to open. file() turns the one accepted
 * path into cache/updates/ready.apk and refuses every other path. openFile, getType and query each
 * check that path on their own, and every write operation throws.
 */
package ru.belrolix.instacode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified update, cache/updates/ready.apk, read-only as
 * content://&lt;package&gt;.updates/update.apk to the installer UpdateManager opens.
 */
public final class UpdateProvider extends ContentProvider {
    /**
     * getType returns this MIME type only for "/update.apk"; every other path gets null.
     */
    static final String TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    /**
     * The path must equal "/update.apk" exactly, so "/update.apk/x" or "/" is refused. Whether the
     * file exists is not checked here; ParcelFileDescriptor.open reports a missing file as
     * FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException("Unknown update file");
        return new File(new File(getContext().getCacheDir(), "updates"), "ready.apk");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is checked before the path, so "rw" on any path throws SecurityException, not
        // FileNotFoundException.
        if (!"r".equals(mode)) throw new SecurityException("Update file is read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "/update.apk".equals(uri.getPath()) ? TYPE : null;
    }

    /** The installer may ask for the display name and size. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        try { file = file(uri); } catch (FileNotFoundException unknown) { return null; }
        // No file yet gives no cursor at all, rather than a row with size 0.
        if (!file.isFile()) return null;
        // A null projection gives both columns, and any other column name gets a null cell.
        // Example: {"_data", DISPLAY_NAME} gives the row {null, "update.apk"}.
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? "update.apk"
                    : OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length() : null;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
