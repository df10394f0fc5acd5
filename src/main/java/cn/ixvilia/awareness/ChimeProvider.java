/*
 * Serves the bundled chime WAV files read-only, so a notification channel can refer to them by a
 * content URI whose path is the volume percent. On the first request for a percent, openFile
 * copies the raw resource into the cache directory through AtomicFile. It then returns a read-only
 * descriptor for that cached copy, and later requests reuse the file. Every write operation is
 * rejected and query returns null.
 */
package cn.ixvilia.awareness;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Serves the bundled chimes as notification sounds. */
public final class ChimeProvider extends ContentProvider {
    /**
     * Maps a volume percent to its raw resource; any value other than 25, 50 or 100 falls back to
     * the 75 resource, so a caller always gets a valid id.
     */
    static int soundResource(int percent) {
        switch (percent) {
            case 25: return R.raw.qing_25;
            case 50: return R.raw.qing_50;
            case 100: return R.raw.qing_100;
            default: return R.raw.qing_75;
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "audio/wav"; }

    /**
     * Synchronized so concurrent opens of a percent that is not yet cached cannot race on the same
     * cache file.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        String path = uri.getPath();
        // Only read mode and the exact paths /25, /50, /75 or /100 pass, so the substring below is
        // always one of those numbers and parseInt cannot fail.
        if (!"r".equals(mode) || path == null || !path.matches("/(25|50|75|100)")) {
            throw new FileNotFoundException("Unknown chime");
        }
        String percent = path.substring(1);
        File sound = new File(getContext().getCacheDir(), "qing_" + percent + ".wav");
        if (!sound.isFile()) {
            // AtomicFile writes to a side file and renames it on finishWrite, so a failed copy
            // leaves no partial file that the isFile check would treat as complete.
            AtomicFile atomic = new AtomicFile(sound);
            FileOutputStream out = null;
            try (InputStream in = getContext().getResources().openRawResource(
                         soundResource(Integer.parseInt(percent)))) {
                out = atomic.startWrite();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                atomic.finishWrite(out);
            } catch (IOException error) {
                // out is still null here if startWrite itself threw.
                atomic.failWrite(out);
                FileNotFoundException missing = new FileNotFoundException("Chime unavailable");
                missing.initCause(error);
                throw missing;
            }
        }
        return ParcelFileDescriptor.open(sound, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
