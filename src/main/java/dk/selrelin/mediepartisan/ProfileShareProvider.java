/*
 * Writes a profile file into a cache subdirectory under a random UUID name and serves it read-only
 * through a content URI whose path is that UUID followed by the fixed profile file name. create
 * runs in the app's own process to store the bytes and build the URI. file maps a URI back to the
 * stored file, and openFile and query both go through it, so a malformed URI or an expired file
 * gives no result. Expired files are deleted only when create runs again; reads simply refuse
 * them. Insert, update and delete are not supported.
 */
package dk.selrelin.mediepartisan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/** Gives the system share sheet a profile file for a limited time. */
public final class ProfileShareProvider extends ContentProvider {
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The leading 24L makes the
     * product a long.
     */
    private static final long FILE_LIFETIME_MS = 24L * 60 * 60 * 1_000;

    static Uri create(Context context, byte[] profileFile) throws IOException {
        File directory = new File(context.getCacheDir(), "shared-profiles");
        // The directory is created on first use. If it cannot be created, the failure surfaces as
        // an IOException here rather than as a later write error.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Delingsmappen kunne ikke oprettes");
        }
        // Each call first sweeps out files older than the lifetime, so the directory does not grow
        // with every share. listFiles returns null when the directory cannot be listed, and the
        // sweep is then skipped.
        File[] old = directory.listFiles();
        if (old != null) {
            long oldest = System.currentTimeMillis() - FILE_LIFETIME_MS;
            for (File file : old) {
                if (file.lastModified() < oldest) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        // The UUID is both the stem of the file name and the first URI path segment, so file() can
        // map a URI back to its file without any lookup table.
        String id = UUID.randomUUID().toString();
        File file = new File(directory, id + ".json");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(profileFile);
        } catch (IOException error) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            throw error;
        }
        // The URI has exactly two segments, the id and then the fixed display file name, which is
        // the shape file() requires.
        return new Uri.Builder()
            .scheme("content")
            .authority(context.getPackageName() + ".profileshare")
            .appendPath(id)
            .appendPath(ProfileFile.FILENAME)
            .build();
    }

    private File file(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only URIs shaped like the output of create are accepted. The id must be 36 lowercase hex
        // or dash characters, which also keeps path separators and ".." out of the resolved file
        // name.
        if (segments.size() != 2 || !ProfileFile.FILENAME.equals(segments.get(1))
            || !segments.get(0).matches("[a-f0-9-]{36}")) {
            return null;
        }
        File file = new File(new File(getContext().getCacheDir(), "shared-profiles"),
            segments.get(0) + ".json");
        // Expiry is checked on read as well, so a URI stops working after 24 hours even if no
        // later create call has swept the file.
        long oldest = System.currentTimeMillis() - FILE_LIFETIME_MS;
        return file.isFile() && file.lastModified() >= oldest ? file : null;
    }

    @Override
    public String getType(Uri uri) {
        return ProfileFile.MIME_TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        // Only plain "r" mode is allowed. Any write or truncate mode is reported as a missing
        // file, as is an unknown or expired URI.
        if (file == null || !"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Without a projection, the display name and size columns are returned. Requested columns
        // other than these two stay null in the row.
        String[] columns = projection != null ? projection
            : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = file(uri);
        // An unknown or expired URI yields an empty cursor rather than null.
        if (file != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = ProfileFile.FILENAME;
                }
                if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
