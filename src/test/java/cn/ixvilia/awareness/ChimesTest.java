/*
 * Checks the content provider that serves the chime sounds, the adding of a chime to the shared
 * audio library, and the notification channel that Reminders builds from the saved settings. The
 * tests write settings into the preferences from Reminders.prefs, call Reminders.channel, and read
 * back what the NotificationManager holds. The channel id carries the vibration count and
 * strength, the volume and a suffix, so "reminder_2x2_75_media" is the id under the default
 * settings.
 */
package cn.ixvilia.awareness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.VibrationEffect;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ChimesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the settings that Reminders.channel reads; the tests put "count", "strength", "sound"
     * and "volume" here before asking for a channel.
     */
    private final SharedPreferences prefs = Reminders.prefs(app);
    private final ContentResolver resolver = app.getContentResolver();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * try-with-resources on the existing variable closes the stream even when reading fails, so
     * each opened provider or resource stream is closed.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    /**
     * The packaged raw bytes of a chime are the reference that the provider output and the media
     * entry must match exactly.
     */
    private byte[] chime(int resource) throws Exception {
        return read(app.getResources().openRawResource(resource));
    }

    @Test
    public void providerServesEachChimeReadOnly() throws Exception {
        // Each pair is a volume path segment and its raw resource, and the provider must return
        // the same bytes for that segment.
        int[][] chimes = {{25, R.raw.qing_25}, {50, R.raw.qing_50}, {75, R.raw.qing_75},
                {100, R.raw.qing_100}};
        for (int[] chime : chimes) {
            Uri uri = Uri.parse("content://cn.ixvilia.awareness.chimes/" + chime[0]);
            assertArrayEquals(chime(chime[1]), read(resolver.openInputStream(uri)));
        }
        // A volume with no chime ("/60"), an extra segment ("/75/x") and no path at all must each
        // fail to open; the path is also the assertion message.
        for (String path : new String[]{"/60", "/75/x", ""}) {
            Uri uri = Uri.parse("content://cn.ixvilia.awareness.chimes" + path);
            assertThrows(path, FileNotFoundException.class, () -> resolver.openInputStream(uri));
        }
        Uri chime = Uri.parse("content://cn.ixvilia.awareness.chimes/75");
        // Opening for writing must fail as well, so the provider only serves reads.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(chime));
    }

    @Test
    public void addingTheChimeRegistersOneNotificationSound() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(activity, "测试提醒与通知设置");
        Screens.click(Screens.inDialog("添加磬声到系统"));
        // The add finishes off the main thread, so this polls up to 500 times at 10 ms, about five
        // seconds, idling the main looper on each pass so the posted result dialog can appear.
        for (int wait = 0; wait < 500 && !"磬声已添加".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("磬声已添加", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The test expects exactly one audio row in this volume, so the add must create a single
        // entry.
        Uri library = MediaStore.Audio.Media.getContentUri("external_primary");
        Uri entry;
        try (Cursor cursor = resolver.query(library, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_NOTIFICATION}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            entry = ContentUris.withAppendedId(library, cursor.getLong(0));
            assertEquals("意识磬声 75%.wav", cursor.getString(1));
            assertEquals("Notifications/意识/", cursor.getString(2));
            // IS_NOTIFICATION must be 1 so that the system offers the file as a notification
            // sound.
            assertEquals(1, cursor.getInt(3));
        }
        assertArrayEquals(chime(R.raw.qing_75), read(resolver.openInputStream(entry)));
        // A second add for 75 must return the URI of the row that is already there.
        assertEquals(entry, ChimeLibrary.add(app, 75));

        // With the entry present, the default channel takes the "_media" suffix and uses the
        // library entry as its sound.
        NotificationChannel channel = Reminders.channel(app);
        assertEquals("reminder_2x2_75_media", channel.getId());
        assertEquals(entry, channel.getSound());
    }

    @Test
    public void channelIdAndVibrationFollowTheSettings() {
        // Three pulses at strength 1 with sound off give "reminder_3x1_0", a name that names only
        // the vibration, and no sound.
        prefs.edit().putInt("count", 3).putInt("strength", 1).putBoolean("sound", false).commit();
        NotificationChannel channel = Reminders.channel(app);
        assertEquals("reminder_3x1_0", channel.getId());
        assertEquals("震动 3 下", channel.getName());
        assertNull(channel.getSound());
        // The waveform starts at once, then three 160 ms pulses at amplitude 90 with 230 ms pauses
        // between them; -1 means it plays once.
        assertEquals(VibrationEffect.createWaveform(new long[]{0, 160, 230, 160, 230, 160},
                new int[]{0, 90, 0, 90, 0, 90}, -1), channel.getVibrationEffect());

        // Strength 3 lengthens each pulse to 300 ms at amplitude 255, and turning sound on at
        // volume 100 gives the "_100_media" id.
        prefs.edit().putInt("strength", 3).putBoolean("sound", true).putInt("volume", 100).commit();
        channel = Reminders.channel(app);
        assertEquals("reminder_3x3_100_media", channel.getId());
        assertEquals(VibrationEffect.createWaveform(new long[]{0, 300, 230, 300, 230, 300},
                new int[]{0, 255, 0, 255, 0, 255}, -1), channel.getVibrationEffect());
    }

    /** A channel as an earlier version made it, its sound the raw chime, or as the user left it. */
    private void older(String id, int importance, String sound) {
        // Registers the channel under the given id with the same audio attributes that Reminders
        // uses for the chime.
        NotificationChannel channel = new NotificationChannel(id, "旧", importance);
        channel.setSound(Uri.parse(sound), Reminders.CHIME_AUDIO);
        notifications.createNotificationChannel(channel);
    }

    @Test
    public void channelKeepsWhatTheUserChangedAndFallsBackToTheProvider() {
        // Ids with no suffix and a raw-resource sound are the channel form that gets migrated.
        String raw = "android.resource://cn.ixvilia.awareness/raw/qing_";
        // A channel the user turned off (IMPORTANCE_NONE) is kept as is, so its id is still
        // returned.
        older("reminder_2x2_75", NotificationManager.IMPORTANCE_NONE, raw + 75);
        assertEquals("reminder_2x2_75", Reminders.channel(app).getId());

        prefs.edit().putInt("volume", 50).commit();
        // A channel whose sound the user replaced with another media file is kept as well.
        older("reminder_2x2_50", NotificationManager.IMPORTANCE_HIGH, "content://media/internal/audio/media/7");
        assertEquals("reminder_2x2_50", Reminders.channel(app).getId());

        prefs.edit().putInt("volume", 100).commit();
        // An untouched channel with the raw chime is replaced by the "_media" channel, which keeps
        // its importance.
        older("reminder_2x2_100", NotificationManager.IMPORTANCE_DEFAULT, raw + 100);
        NotificationChannel migrated = Reminders.channel(app);
        assertEquals("reminder_2x2_100_media", migrated.getId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, migrated.getImportance());

        // On a watch the channel uses the provider URI for its volume, so volume 25 gives path
        // "/25" and the "_chime" suffix, and it still vibrates.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        prefs.edit().putInt("volume", 25).commit();
        NotificationChannel provider = Reminders.channel(app);
        assertEquals("reminder_2x2_25_chime", provider.getId());
        assertEquals(Uri.parse("content://cn.ixvilia.awareness.chimes/25"), provider.getSound());
        assertTrue(provider.shouldVibrate());
    }
}
