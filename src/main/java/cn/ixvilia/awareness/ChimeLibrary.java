/*
 * Copies a bundled chime into the shared MediaStore audio collection, under the notifications
 * folder, so it can be chosen as a system notification sound, and returns its content URI. add
 * first looks for an already published row with the same display name and folder and reuses it.
 * Otherwise it inserts a pending row, streams the raw resource chosen by
 * ChimeProvider.soundResource into it, then clears the pending flag, and deletes the row if any
 * step fails. Reminders.channel calls add when it builds a channel with sound.
 */
package cn.ixvilia.awareness;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Registers the bundled chimes in the user's public notification-sound library. */
final class ChimeLibrary {
    /**
     * Used for both the display name and the TITLE column, so a later lookup by display name finds
     * rows written by earlier calls for the same percent; e.g. 50 gives the prefix followed by
     * "50%".
     */
    static String title(int percent) {
        return "意识磬声 " + percent + "%";
    }

    /**
     * Synchronized so two concurrent callers cannot both miss the lookup and insert duplicate rows
     * for the same percent.
     */
    static synchronized Uri add(Context context, int percent) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String relativePath = Environment.DIRECTORY_NOTIFICATIONS + "/意识/";
        String displayName = title(percent) + ".wav";
        // Requiring IS_PENDING = 0 skips half-written rows, so an interrupted earlier copy is
        // never returned as usable.
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND "
                + MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND "
                + MediaStore.MediaColumns.IS_PENDING + " = 0";
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                selection, new String[]{displayName, relativePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.TITLE, title(percent));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
        // The row is inserted as pending so the file is hidden from other apps until the copy
        // below completes.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) throw new IOException("Unable to register notification sound");
        // Stays false until the publish step succeeds, so the finally block removes the row after
        // any thrown exception or failed publish.
        boolean published = false;
        try {
            try (InputStream in = context.getResources().openRawResource(
                         ChimeProvider.soundResource(percent));
                 OutputStream out = resolver.openOutputStream(uri, "w")) {
                if (out == null) throw new IOException("Unable to open notification sound");
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            }
            ContentValues release = new ContentValues();
            release.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Anything other than exactly one updated row counts as a failure to publish.
            if (resolver.update(uri, release, null, null) != 1) {
                throw new IOException("Unable to publish notification sound");
            }
            published = true;
        } finally {
            if (!published) resolver.delete(uri, null, null);
        }
        return uri;
    }
}
