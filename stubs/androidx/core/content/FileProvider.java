/*
 * Stand-in for androidx.core.content.FileProvider (AndroidX Core library): shares the APKs that
 * AppUpdater keeps under cache/updates/ with the package installer as read-only content:// URIs.
 */
package androidx.core.content;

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
import java.io.IOException;
import java.util.List;

/**
 * Declared in the manifest with authority &lt;package name&gt;.fileprovider, not exported and
 * with grantUriPermissions, so a reader gets a file only through the intent's read grant.
 */
public class FileProvider extends ContentProvider {
    private static final String FOLDER = "updates";

    /**
     * The URI content://&lt;authority&gt;/updates/&lt;file name&gt; of a file in the cache's
     * updates/ folder.
     *
     * @throws IllegalArgumentException if the file is not directly in that folder
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        File folder = new File(context.getCacheDir(), FOLDER);
        if (!isIn(folder, file)) {
            throw new IllegalArgumentException("Not in the updates folder: " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(FOLDER).appendPath(file.getName()).build();
    }

    private static boolean isIn(File folder, File file) {
        try {
            return folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /** The file a URI made by getUriForFile names, or null when it names none. */
    private File fileFor(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !FOLDER.equals(segments.get(0))) {
            return null;
        }
        File folder = new File(getContext().getCacheDir(), FOLDER);
        File file = new File(folder, segments.get(1));
        return isIn(folder, file) ? file : null;
    }

    @Override public boolean onCreate() {
        return true;
    }

    /** Only reading is served. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (file == null || !"r".equals(mode)) {
            throw new FileNotFoundException("Cannot open " + uri + " with mode " + mode);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The updates folder holds APKs only. */
    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /** One row with the file's display name and size. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = fileFor(uri);
        if (file == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, 1);
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
