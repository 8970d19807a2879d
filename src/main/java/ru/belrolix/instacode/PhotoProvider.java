package ru.belrolix.instacode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves exactly content://&lt;package&gt;.photos/&lt;session&gt;/camera.jpg, the file in a session
 * folder of cache/photo-decode that the camera app writes and PhotoDecodeActivity reads.
 */
public final class PhotoProvider extends ContentProvider {
    /** The session folder, created when missing. */
    static File directory(Context context, String session) throws IOException {
        File directory = folder(context, session);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No photo folder");
        return directory;
    }

    private static File folder(Context context, String session) {
        return new File(new File(context.getCacheDir(), "photo-decode"), session);
    }

    @Override public boolean onCreate() { return true; }

    /** Returns null for anything but a plain session name followed by camera.jpg. */
    private File file(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"camera.jpg".equals(segments.get(1))) return null;
        String session = segments.get(0);
        // A session is one folder name, so "..", "." and names holding a separator are refused.
        if (session.equals(".") || session.equals("..") || session.contains(File.separator)) return null;
        return new File(folder(getContext(), session), "camera.jpg");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) throw new FileNotFoundException("Unknown photo file");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return file(uri) != null ? "image/jpeg" : null; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
