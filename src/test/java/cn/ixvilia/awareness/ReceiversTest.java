/*
 * Fires the reminder and lock-test alarms, and the system broadcasts, the way the system would.
 * The tests then check the posted notification, the next alarm and what Reminders writes to
 * preferences ("due", "lastMessage", "posted", "lockTestDue", "lockTestResult"). fire moves the
 * shadow clock to a chosen elapsed time, sends the alarm's PendingIntent and idles the main looper
 * so the receiver runs. tick arms through Reminders.schedule and fires at the saved "due" time.
 */
package cn.ixvilia.awareness;

import static cn.ixvilia.awareness.MainActivityTest.assertBetween;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Reminders.prefs(app);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Waits until the given time on the alarm clock, then fires the alarm as the system does. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm, long at) throws Exception {
        // Moves the clock by the gap between the target and now, so at must not be earlier than
        // the current elapsed time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(at - SystemClock.elapsedRealtime()));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Arms the reminder as enabling does and fires its alarm when it is due. */
    private void tick() throws Exception {
        // schedule saves the due time under "due", which is where the firing time is read from.
        Reminders.schedule(app);
        fire(alarms.peekNextScheduledAlarm(), prefs.getLong("due", 0));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dueTickPostsTheReminderAndSetsTheNext() throws Exception {
        tick();
        Notification notification = shadowOf(notifications).getNotification(Reminders.ALERT_ID);
        assertEquals(Reminders.QUESTION, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("reminder_2x2_75_media", notification.getChannelId());
        // The next alarm must be exactly one 5-minute interval after the tick was handled.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60_000L,
                alarms.peekNextScheduledAlarm().triggerAtTime);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's latest-result row must end with the delivered status.
        assertTrue(Screens.find(activity, "最近一次 …").getText().toString().endsWith(" · 已发送系统通知"));
    }

    @Test
    public void tickAllowsHalfASecondOfSlackAndNeedsRemindersOn() throws Exception {
        Reminders.schedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long due = alarm.triggerAtTime;
        // Firing 501 ms early posts nothing and sets the same alarm again at due.
        fire(alarm, due - 501);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(due, alarms.peekNextScheduledAlarm().triggerAtTime);
        // 500 ms early counts as due, so one notification is posted.
        fire(alarm, due - 500);
        assertEquals(1, shadowOf(notifications).size());

        Reminders.schedule(app);
        alarm = alarms.peekNextScheduledAlarm();
        // Stopping after arming makes a stale alarm firing a no-op that leaves no alarm behind.
        Reminders.stop(app);
        fire(alarm, alarm.triggerAtTime);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void blockedRemindersAreSkippedWithTheirReason() throws Exception {
        // Priority-only Do Not Disturb skips the reminder, saves the reason and sets "posted"
        // false.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        tick();
        assertEquals("系统勿扰已开启，本次已跳过", prefs.getString("lastMessage", null));
        assertFalse(prefs.getBoolean("posted", true));

        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        shadowOf(notifications).setNotificationsEnabled(false);
        tick();
        assertEquals("「意识」的通知权限已关闭", prefs.getString("lastMessage", null));

        shadowOf(notifications).setNotificationsEnabled(true);
        NotificationChannel channel = Reminders.channel(app);
        // The reminder's own channel is re-registered at IMPORTANCE_NONE, so it counts as turned
        // off, and none of the three ticks posts anything.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notifications.createNotificationChannel(channel);
        tick();
        assertEquals("当前提醒方式的通知类别已关闭", prefs.getString("lastMessage", null));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void lockTestResultTellsScreenStateDelayAndDelivery() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Exact alarms are allowed above, so the lock test can be scheduled and returns true.
        assertTrue(Reminders.scheduleLockTest(app));
        long due = prefs.getLong("lockTestDue", 0);
        // 501 ms early gives no result yet, as for the reminder.
        fire(alarms.peekNextScheduledAlarm(), due - 501);
        assertNull(prefs.getString("lockTestResult", null));
        shadowOf(keyguard).setKeyguardLocked(true);
        fire(alarms.peekNextScheduledAlarm(), due - 500);
        assertEquals("锁屏亮屏时按时触发 · 已发送系统通知", prefs.getString("lockTestResult", null));
        // A delivered lock test clears its due time, so "lockTestDue" reads 0.
        assertEquals(0, prefs.getLong("lockTestDue", 0));

        assertTrue(Reminders.scheduleLockTest(app));
        shadowOf(keyguard).setKeyguardLocked(false);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        // 1,999 ms late is reported as a 1-second delay, so the delay is counted in whole seconds
        // rounded down. The skip reason follows the screen state.
        fire(alarms.peekNextScheduledAlarm(), prefs.getLong("lockTestDue", 0) + 1_999);
        assertEquals("亮屏、未锁屏时延迟 1 秒 · 系统勿扰已开启，本次已跳过",
                prefs.getString("lockTestResult", null));
    }

    @Test
    public void restoreReArmsAfterUpdateAndBootButNotAfterAClockChange() {
        long now = SystemClock.elapsedRealtime();
        prefs.edit().putBoolean("enabled", true).putLong("due", now + 90_000L)
                .putLong("lockTestDue", now + 9_000L).commit();
        // A clock change neither arms the reminder nor touches the pending lock test.
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(now + 9_000L, prefs.getLong("lockTestDue", 0));

        // After an update the reminder is re-armed at its stored due time, and the pending lock
        // test is dropped.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(now + 90_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertFalse(prefs.contains("lockTestDue"));

        long before = SystemClock.elapsedRealtime();
        // Elapsed time restarts at boot, so the stored due time is not reused; one alarm stays,
        // set a fresh 5 minutes out.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertBetween(before + 5 * 60_000L, alarms.peekNextScheduledAlarm().triggerAtTime,
                SystemClock.elapsedRealtime() + 5 * 60_000L);
    }
}
