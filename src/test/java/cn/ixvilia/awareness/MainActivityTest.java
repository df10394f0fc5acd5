/*
 * Drives MainActivity under Robolectric by finding and clicking views by their visible text
 * through Screens. The tests answer the notification permission request, and they check the saved
 * preferences, the alarms held by ShadowAlarmManager, and the notifications and channels in
 * NotificationManager. The app's clock keeps moving while the looper runs, so scheduled times are
 * checked against a window taken before and after the action. The default settings used here are a
 * 5-minute interval and the channel "reminder_2x2_75_media".
 */
package cn.ixvilia.awareness;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static cn.ixvilia.awareness.Screens.click;
import static cn.ixvilia.awareness.Screens.dialog;
import static cn.ixvilia.awareness.Screens.find;
import static cn.ixvilia.awareness.Screens.inDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Reminders.prefs(app);
    /**
     * The shadow records each alarm the app sets, and the tests read the next one and the full
     * list from it.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its screen is laid out
        // and can be searched.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void grant() {
        // After this the permission checks pass both in the app and in the permission result
        // callback.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Answers the notification permission request that the activity has made. */
    private void answer(MainActivity activity, int result) {
        // 13 is the request code the activity uses for the notification permission. The permission
        // is granted before the callback so that the activity's own check agrees with the result
        // it is given.
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (result == PERMISSION_GRANTED) grant();
        activity.onRequestPermissionsResult(13,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{result});
    }

    /** The host's clock moves while the looper runs, so a time is checked against a range. */
    static void assertBetween(long low, long value, long high) {
        assertTrue(low + " <= " + value + " <= " + high, low <= value && value <= high);
    }

    private static CharSequence message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /**
     * Opens the settings row whose text begins with row and picks the list item at a zero-based
     * index; in one test, items 1, 2 and 1 give count 3, strength 3 and volume 50.
     */
    private static void choose(MainActivity activity, String row, int item) {
        click(activity, row + "…");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void mainScreenShowsSavedIntervalAndState() {
        // A stopped reminder must still show the saved interval and a start button.
        prefs.edit().putInt("minutes", 12).putBoolean("enabled", false).commit();
        MainActivity activity = launch();
        assertNotNull(find(activity, "每 12 分钟"));
        assertNotNull(find(activity, "提醒已停止"));
        assertTrue(find(activity, "开启提醒") instanceof Button);
        assertNotNull(find(activity, "试听磬声"));
    }

    @Test
    public void watchShowsWatchLayoutAndTestsAtOnce() {
        // The watch layout leaves out the preview and watch-sync rows, and its test button posts
        // the notification at once with a toast.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        grant();
        MainActivity activity = launch();
        assertNull(find(activity, "试听磬声"));
        assertNull(find(activity, "允许手表同步通知"));
        click(activity, "测试提醒");
        assertEquals("测试通知已发出，可在通知栏查看", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(notifications).getNotification(Reminders.ALERT_ID));
    }

    @Test
    public void intervalPickerSavesMinutesAndMovesTheNextAlarm() {
        prefs.edit().putBoolean("enabled", true).commit();
        MainActivity activity = launch();
        click(activity, "设置提醒间隔");
        AlertDialog dialog = (AlertDialog) dialog();
        // The picker is the first child of the dialog's custom view, and it offers 1 to 180
        // minutes.
        NumberPicker picker = (NumberPicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(1, picker.getMinValue());
        assertEquals(180, picker.getMaxValue());
        picker.setValue(30);
        // Cancel leaves "minutes" unset, so the default 5 is read, and no alarm is set.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(5, prefs.getInt("minutes", 5));
        assertNull(alarms.peekNextScheduledAlarm());

        click(activity, "设置提醒间隔");
        dialog = (AlertDialog) dialog();
        ((NumberPicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setValue(12);
        // Taken before the click, so a 12-minute alarm must fall between this time plus 720,000 ms
        // and the current time plus the same.
        long before = SystemClock.elapsedRealtime();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(12, prefs.getInt("minutes", 5));
        assertNotNull(find(activity, "每 12 分钟"));
        assertBetween(before + 12 * 60_000L, alarms.peekNextScheduledAlarm().triggerAtTime,
                SystemClock.elapsedRealtime() + 12 * 60_000L);
    }

    @Test
    public void startAsksForPermissionThenSchedulesAndStopCancels() {
        MainActivity refused = launch();
        click(refused, "开启提醒");
        // A refusal shows the explanation dialog and sets no alarm.
        answer(refused, PERMISSION_DENIED);
        assertEquals("允许「意识」发送通知后，才能收到提醒。", message());
        assertNull(alarms.peekNextScheduledAlarm());

        MainActivity activity = launch();
        click(activity, "开启提醒");
        long before = SystemClock.elapsedRealtime();
        // Granting creates the default channel and sets the first alarm 5 minutes (300,000 ms)
        // out.
        answer(activity, PERMISSION_GRANTED);
        assertNotNull(notifications.getNotificationChannel("reminder_2x2_75_media"));
        assertBetween(before + 5 * 60_000L, alarms.peekNextScheduledAlarm().triggerAtTime,
                SystemClock.elapsedRealtime() + 5 * 60_000L);
        assertNotNull(find(activity, "提醒已开启 · 下次计划 …"));

        // A reminder is posted first so that stopping can be shown to cancel every alarm and clear
        // the posted notification.
        Reminders.deliverAndRecord(activity);
        click(activity, "停止提醒");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
        assertNotNull(find(activity, "提醒已停止"));
        assertNotNull(find(activity, "开启提醒"));
    }

    @Test
    public void styleSettingsChooseTheChannelOfTheNextReminder() {
        grant();
        MainActivity activity = launch();
        choose(activity, "震动次数", 1);
        choose(activity, "震动强度", 2);
        choose(activity, "磬声音量", 1);
        // With watch sync allowed, the notification must not carry FLAG_LOCAL_ONLY, so it can be
        // bridged to a watch.
        click(activity, "允许手表同步通知");
        Reminders.deliverAndRecord(activity);
        Notification notification = shadowOf(notifications).getNotification(Reminders.ALERT_ID);
        NotificationChannel channel = notifications.getNotificationChannel(notification.getChannelId());
        assertEquals("reminder_3x3_50_media", channel.getId());
        assertEquals("震动 3 下 磬声 50%", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertNotNull(channel.getSound());
        assertEquals(0, notification.flags & Notification.FLAG_LOCAL_ONLY);

        // Turning off both vibration and chime hides their rows and the preview. The result is the
        // quiet "reminder_0_0" channel at low importance, with no sound and no vibration.
        click(activity, "震动");
        assertNull(find(activity, "震动次数…"));
        click(activity, "磬声");
        assertNull(find(activity, "磬声音量…"));
        assertNull(find(activity, "试听磬声"));
        channel = Reminders.channel(activity);
        assertEquals("reminder_0_0", channel.getId());
        assertEquals("安静通知", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
    }

    @Test
    public void previewPlaysTheChimeUnlessMuted() {
        // Every media source reports a 400 ms length and no preparation delay, so playback can
        // start in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        MainActivity activity = launch();
        // The notification volume starts at 0 here, so the first preview is refused with the
        // volume message.
        click(activity, "试听磬声");
        assertEquals("手机的通知音量为 0。", message());
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        click(activity, "试听磬声");
        assertEquals("正在试听磬声", ShadowToast.getTextOfLatestToast());
        // Silent ringer mode is refused even though the volume is now 5.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        click(activity, "试听磬声");
        assertEquals("手机处于静音或仅震动模式。", message());
    }

    @Test
    public void guideTestsTheReminderOpensSettingsAndSurvivesRecreation() {
        // The controller is kept so that the activity can be recreated at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        click(activity, "测试提醒与通知设置");
        assertTrue(inDialog("应用通知 · …").getText().toString().contains("当前类别 · 震动 2 下 磬声 75%"));
        click(inDialog("测试提醒"));
        // Without the permission the guide explains it, and the test succeeds once the permission
        // is granted.
        answer(activity, PERMISSION_DENIED);
        assertNotNull(inDialog("测试需要通知权限。可以在下方打开应用通知设置。"));
        grant();
        click(inDialog("测试提醒"));
        assertNotNull(inDialog("通知已提交，可以下拉手机的通知栏查看。…"));
        assertNotNull(shadowOf(notifications).getNotification(Reminders.ALERT_ID));

        click(inDialog("打开应用通知设置"));
        // Each settings button starts an intent; the second names the channel that matches the
        // current settings.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        click(inDialog("打开当前通知类别"));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("reminder_2x2_75_media", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // The guide's last result must still show after recreation.
        controller.recreate();
        assertNotNull(inDialog("通知已提交，可以下拉手机的通知栏查看。…"));
    }

    @Test
    public void lockTestNeedsExactAlarmsThenReportsTheDelivery() throws Exception {
        grant();
        MainActivity activity = launch();
        click(activity, "测试提醒与通知设置");
        // Without exact-alarm permission the lock test is refused with a prompt.
        click(inDialog("锁屏测试（20 秒）"));
        assertNotNull(inDialog("请先允许精确计时，再测试锁屏提醒。"));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        click(inDialog("锁屏优先"));
        // The lock test uses an alarm-clock alarm with a wall-clock trigger, so its 20 s window is
        // measured with currentTimeMillis.
        long before = System.currentTimeMillis();
        click(inDialog("锁屏测试（20 秒）"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertBetween(before + 20_000L, alarm.getAlarmClockInfo().getTriggerTime(),
                System.currentTimeMillis() + 20_000L);
        assertNotNull(inDialog("已安排测试，请现在锁屏，约 20 秒后查看。"));

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // With the screen off, firing 23 s after a 20 s schedule must report a 3-second delay.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(23));
        alarm.operation.send();
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(inDialog("熄屏时延迟 3 秒 · 已发送系统通知"));
    }

    @Test
    public void helpAndDeviceTips() {
        MainActivity activity = launch();
        click(activity, "睡眠、静音与锁屏提醒");
        assertEquals("全天提醒的效果", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Each entry holds a manufacturer and the prefix of its tip, or null when no tip row
        // should appear.
        String[][] devices = {{"Google", null}, {"Xiaomi", "小米／Redmi／POCO：…"},
                {"samsung", "三星：…"}, {"HUAWEI", "华为：…"}, {"HONOR", "荣耀：…"}};
        for (String[] device : devices) {
            ShadowBuild.setManufacturer(device[0]);
            click(activity, "测试提醒与通知设置");
            assertEquals(device[0], device[1] != null, inDialog("解锁后才收到提醒") != null);
            if (device[1] != null) assertNotNull(device[0], inDialog(device[1]));
            // Dismissing the guide makes the next click's dialog the one that inDialog searches.
            dialog().dismiss();
        }
    }

    @Test
    public void resumeReschedulesWhenExactAlarmsChangedOrTheReminderIsLate() {
        // The clock is moved on ten minutes before the due times are set a minute before now.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        long now = SystemClock.elapsedRealtime();
        // A reminder 59 s overdue is not late enough on launch to be re-armed, so no alarm is set.
        prefs.edit().putBoolean("enabled", true).putLong("due", now - 59_000L).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(alarms.peekNextScheduledAlarm());

        // At 61 s overdue, resuming re-arms at once, so the trigger falls between the old now and
        // the current time.
        prefs.edit().putLong("due", now - 61_000L).commit();
        controller.pause().resume();
        assertBetween(now, alarms.peekNextScheduledAlarm().triggerAtTime, SystemClock.elapsedRealtime());

        prefs.edit().putLong("due", now + 90_000L).commit();
        // Gaining exact-alarm permission makes resume re-arm at the stored due time and save
        // "exact" as true.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller.pause().resume();
        assertEquals(now + 90_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(prefs.getBoolean("exact", false));
    }
}
