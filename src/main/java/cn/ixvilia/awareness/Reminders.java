/*
 * Holds the reminder scheduling and notification logic, with all state kept in the "reminders"
 * SharedPreferences. schedule, resumeSchedule and setAlarm arm a single elapsed-realtime TICK
 * alarm and store its due time. The alarm is exact when allowed, an alarm clock when lockPriority
 * is set, and otherwise inexact. ReminderReceiver checks that due time before it calls
 * deliverAndRecord. deliver checks for system blocks, then gets or builds a channel that matches
 * the current vibration and sound settings through channel, and posts under ALERT_ID. A separate
 * LOCK_TEST alarm fires once after 20 seconds and records the screen state, delay and delivery
 * outcome as a result string.
 */
package cn.ixvilia.awareness;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.util.Log;

import java.io.IOException;

final class Reminders {
    static final String TICK = "cn.ixvilia.awareness.TICK";
    static final String LOCK_TEST = "cn.ixvilia.awareness.LOCK_TEST";
    static final String QUESTION = "你现在身体感觉怎么样？";
    /**
     * A fixed id, so each new reminder replaces the previous notification instead of stacking.
     */
    static final int ALERT_ID = 13;
    static final int LOCK_TEST_SECONDS = 20;
    static final AudioAttributes CHIME_AUDIO = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    /**
     * Before Android 12 (S) exact alarms need no permission check; from S on the user can deny
     * them.
     */
    static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * Request code 0 with a fixed component means each action maps to one PendingIntent, so
     * rescheduling replaces the previous alarm and cancel in stop finds it.
     */
    private static PendingIntent alarm(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, ReminderReceiver.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent openApp(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean lockPriority(Context context) {
        return prefs(context).getBoolean("lockPriority", false);
    }

    /**
     * Returns false without arming anything when exact alarms are not allowed, so callers can fall
     * back or give up.
     */
    private static boolean setExactAlarm(Context context, AlarmManager manager, long due,
                                         PendingIntent operation) {
        if (!exact(context)) return false;
        try {
            if (lockPriority(context)) {
                // setAlarmClock takes wall-clock time while due is elapsed realtime, so the
                // remaining interval is added to the current wall time, and a due time already
                // past is clamped to now; e.g. due 90 000 ms at elapsed 30 000 ms gives now plus
                // 60 s.
                long wall = System.currentTimeMillis()
                        + Math.max(0, due - SystemClock.elapsedRealtime());
                manager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(wall, openApp(context)), operation);
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, due,
                        operation);
            }
            return true;
        } catch (SecurityException exception) {
            // Permission can be revoked between the check and the request.
            return false;
        }
    }

    static void schedule(Context context) {
        // Interval in minutes, default 5, multiplied as a long, so 5 gives 300 000 ms.
        long delay = prefs(context).getInt("minutes", 5) * 60_000L;
        setAlarm(context, SystemClock.elapsedRealtime() + delay);
    }

    /** Re-arms the reminder at its saved due time, or now if that time has passed. */
    static void resumeSchedule(Context context) {
        long now = SystemClock.elapsedRealtime();
        // With no stored due time the default is now, so the alarm fires at once; a past due time
        // is also raised to now.
        long due = Math.max(now, prefs(context).getLong("due", now));
        setAlarm(context, due);
    }

    private static void setAlarm(Context context, long due) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent operation = alarm(context, TICK);
        if (!setExactAlarm(context, manager, due, operation)) {
            // Fall back to an inexact alarm if exact alarms are not permitted.
            manager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, due, operation);
        }
        // Saving due after arming lets ReminderReceiver ignore ticks from an older due time, and
        // lets resumeSchedule re-arm at the same time later.
        prefs(context).edit().putLong("due", due).putBoolean("enabled", true).apply();
    }

    static void stop(Context context) {
        // Removing lockTestDue also makes any lock-test broadcast that still arrives return early
        // in deliverLockTest; cancelAll below clears every notification of the app.
        prefs(context).edit().putBoolean("enabled", false).remove("due").remove("lockTestDue").apply();
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        manager.cancel(alarm(context, TICK));
        manager.cancel(alarm(context, LOCK_TEST));
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    static boolean scheduleLockTest(Context context) {
        // 20 seconds times 1 000 gives a due time 20 000 ms after now.
        long due = SystemClock.elapsedRealtime() + LOCK_TEST_SECONDS * 1_000L;
        boolean scheduled = setExactAlarm(context, context.getSystemService(AlarmManager.class),
                due, alarm(context, LOCK_TEST));
        if (scheduled) {
            // The due time is stored only when an exact alarm was set, and any earlier result is
            // cleared so a pending test shows no stale outcome.
            prefs(context).edit().putLong("lockTestDue", due).remove("lockTestResult").apply();
        }
        return scheduled;
    }

    /**
     * Re-arms a pending lock test at its stored time; if exact alarms are no longer allowed, the
     * test is dropped and a cancellation message is stored as its result.
     */
    static void refreshLockTest(Context context) {
        long due = prefs(context).getLong("lockTestDue", 0);
        if (due == 0) return;
        if (!setExactAlarm(context, context.getSystemService(AlarmManager.class), due,
                alarm(context, LOCK_TEST))) {
            prefs(context).edit().remove("lockTestDue")
                    .putString("lockTestResult", "精确计时未允许，锁屏测试已取消。")
                    .apply();
        }
    }

    static void deliverLockTest(Context context) {
        SharedPreferences prefs = prefs(context);
        long requested = prefs.getLong("lockTestDue", 0);
        long now = SystemClock.elapsedRealtime();
        // Returns early when no test is pending or the broadcast comes more than 500 ms early.
        if (requested == 0 || now + 500 < requested) return;

        PowerManager powers = context.getSystemService(PowerManager.class);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // The screen state is read before delivery: screen off, on but locked, or on and unlocked.
        String state = !powers.isInteractive() ? "熄屏时"
                : keyguard.isKeyguardLocked() ? "锁屏亮屏时" : "亮屏、未锁屏时";
        Delivery delivery = deliverAndRecord(context);
        // The delay in whole seconds, clamped at zero for a slightly early firing; e.g. 2 400 ms
        // late gives 2.
        long delayed = Math.max(0, now - requested) / 1_000L;
        String timing = delayed == 0 ? "按时触发" : "延迟 " + delayed + " 秒";
        prefs.edit().remove("lockTestDue")
                .putString("lockTestResult", state + timing + " · " + delivery.message)
                .apply();
    }

    static int volume(Context context) {
        return prefs(context).getInt("volume", 75);
    }

    /**
     * Android does not let an app change a channel's sound or vibration after it is created, so
     * each combination of vibration, pulses, strength and volume gets its own id. Synchronized
     * because deliver and testDetails can both create channels.
     */
    static synchronized NotificationChannel channel(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean vibrate = prefs.getBoolean("vibration", true);
        boolean sound = prefs.getBoolean("sound", true);
        int pulses = prefs.getInt("count", 2);
        int intensity = prefs.getInt("strength", 2);
        int volume = volume(context);
        // E.g. vibration on with 2 pulses at strength 2 and sound at 75 gives reminder_2x2_75;
        // with both off it is reminder_0_0.
        String id = "reminder_" + (vibrate ? pulses + "x" + intensity : "0")
                + "_" + (sound ? volume : 0);
        String name = (vibrate ? "震动 " + pulses + " 下" : "")
                + (sound ? " 磬声 " + volume + "%" : "");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel existing = manager.getNotificationChannel(id);
        // Stays null when sound is off, which gives a silent channel.
        Uri soundUri = null;
        if (sound) {
            String chimeId = id + "_chime";
            // Channels with sound use three ids: _media for a sound registered in the shared
            // library, _chime for the provider URI, and the bare id for the raw resource URI; an
            // existing _media channel is returned as it is.
            id = id + "_media";
            NotificationChannel current = manager.getNotificationChannel(id);
            if (current != null) return current;
            Uri raw = Uri.parse("android.resource://" + context.getPackageName()
                    + "/raw/qing_" + volume);
            Uri providerSound = Uri.parse("content://" + context.getPackageName()
                    + ".chimes/" + volume);
            // If a _chime channel exists, it is compared against the provider URI; otherwise the
            // bare-id channel, if any, is compared against the raw resource URI.
            NotificationChannel olderChime = manager.getNotificationChannel(chimeId);
            Uri olderSound = raw;
            if (olderChime != null) {
                existing = olderChime;
                olderSound = providerSound;
            }
            // The older channel is kept when keepExistingSound says so; otherwise it is replaced
            // by a _media channel that inherits its settings below.
            if (existing != null && keepExistingSound(existing, olderSound)) return existing;
            Uri shared = null;
            // The shared-library copy is tried only from Android 10 (Q), where RELATIVE_PATH and
            // IS_PENDING exist, and not on watches; failures are logged and handled by the
            // fallback below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && !context.getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_WATCH)) {
                try {
                    shared = ChimeLibrary.add(context, volume);
                } catch (IOException | RuntimeException error) {
                    Log.w("Awareness", "Could not register the notification sound", error);
                }
            }
            if (shared != null) soundUri = shared;
            else {
                // Without a shared sound, an existing _chime channel is kept; otherwise a new
                // _chime channel is made with the provider URI.
                if (olderChime != null) return olderChime;
                id = chimeId;
                soundUri = providerSound;
            }
        } else if (existing != null) return existing;
        // Importance is high whenever vibration or sound is on and low for a fully quiet channel;
        // the fallback name covers the case where both are off.
        NotificationChannel created = new NotificationChannel(id,
                name.isEmpty() ? "安静通知" : name.trim(),
                vibrate || sound ? NotificationManager.IMPORTANCE_HIGH
                        : NotificationManager.IMPORTANCE_LOW);
        created.setSound(soundUri, CHIME_AUDIO);
        if (vibrate) {
            // The pattern alternates wait and buzz: the first wait is 0, later waits are 230 ms,
            // and each buzz lasts 90 + 70 × intensity ms; e.g. 2 pulses at strength 2 give {0,
            // 230, 230, 230}. Gap amplitudes stay 0, and intensity must be 0 to 3 to index levels.
            long[] pattern = new long[pulses * 2];
            int[] amplitudes = new int[pulses * 2];
            int[] levels = {0, 90, 175, 255};
            for (int index = 0; index < pulses; index++) {
                pattern[index * 2] = index == 0 ? 0 : 230;
                pattern[index * 2 + 1] = 90 + intensity * 70L;
                amplitudes[index * 2 + 1] = levels[intensity];
            }
            created.setVibrationPattern(pattern);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                created.setVibrationEffect(VibrationEffect.createWaveform(
                        pattern, amplitudes, -1));
            }
        }
        created.enableVibration(vibrate);
        // Copying the older channel's settings keeps the user's changes to importance, vibration,
        // badge, lock-screen visibility and lights when a replacement channel is created.
        if (existing != null) {
            created.setImportance(existing.getImportance());
            created.setVibrationPattern(existing.getVibrationPattern());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                    && existing.getVibrationEffect() != null)
                created.setVibrationEffect(existing.getVibrationEffect());
            created.enableVibration(existing.shouldVibrate());
            created.setShowBadge(existing.canShowBadge());
            created.setLockscreenVisibility(existing.getLockscreenVisibility());
            created.enableLights(existing.shouldShowLights());
            created.setLightColor(existing.getLightColor());
        }
        manager.createNotificationChannel(created);
        // Reads the channel back so the caller gets the system's stored state rather than the
        // local object.
        return manager.getNotificationChannel(id);
    }

    /**
     * Returns true when the older channel should be kept: the user turned it off, the user chose
     * its sound, or its sound differs from desiredSound.
     */
    private static boolean keepExistingSound(NotificationChannel channel, Uri desiredSound) {
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && channel.hasUserSetSound()) return true;
        Uri current = channel.getSound();
        // With no sound, the channel is kept only before Android 11 (R), where hasUserSetSound is
        // unavailable and silence may be the user's choice; from R on, a soundless channel the
        // user did not change is replaced.
        return current == null
                ? Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                : !desiredSound.equals(current);
    }

    enum Delivery {
        SUBMITTED("已发送系统通知"),
        NOTIFICATIONS_OFF("「意识」的通知权限已关闭"),
        DO_NOT_DISTURB("系统勿扰已开启，本次已跳过"),
        CHANNEL_OFF("当前提醒方式的通知类别已关闭");

        final String message;
        Delivery(String message) { this.message = message; }
    }

    /**
     * Records the wall-clock time, the outcome message, and whether a notification was posted, for
     * every outcome.
     */
    static Delivery deliverAndRecord(Context context) {
        Delivery delivery = deliver(context);
        prefs(context).edit().putLong("last", System.currentTimeMillis())
                .putString("lastMessage", delivery.message)
                .putBoolean("posted", delivery == Delivery.SUBMITTED)
                .apply();
        return delivery;
    }

    /**
     * Returns the message for a system-wide block that would stop the next reminder, or null when
     * none applies.
     */
    static String upcomingBlock(Context context) {
        Delivery delivery = notificationBlock(context.getSystemService(NotificationManager.class));
        return delivery == null ? null : delivery.message;
    }

    /**
     * Returns why a chime would be inaudible, either a ringer not in normal mode or a notification
     * volume of 0, or null when neither applies.
     */
    static String chimeBlocked(Context context) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
            return "手机处于静音或仅震动模式";
        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
            return "手机的通知音量为 0";
        return null;
    }

    /**
     * Calls channel first so the channel exists and its sound and importance can be read, then
     * builds the text shown after a test; a channel with no sound or with importance below default
     * is reported as muted.
     */
    static String testDetails(Context context) {
        NotificationChannel channel = channel(context);
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("sound", true)) {
            return "通知已提交，可以下拉手机的通知栏查看。";
        }
        String blocked = chimeBlocked(context);
        if (blocked != null) {
            return "通知已提交，可以下拉手机的通知栏查看。\n\n"
                    + blocked + "。";
        }
        if (channel.getSound() == null
                || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
            return "通知已提交，可以下拉手机的通知栏查看。"
                    + "\n\n当前提醒类别设为静音。";
        }
        return "通知已提交，可以下拉手机的通知栏查看。"
                + "\n\n如果有通知但没有声音，可以在下方打开当前通知类别检查「声音」。";
    }

    private static Delivery notificationBlock(NotificationManager manager) {
        if (!manager.areNotificationsEnabled()) return Delivery.NOTIFICATIONS_OFF;
        int interruption = manager.getCurrentInterruptionFilter();
        // UNKNOWN is treated like ALL, so a filter the system cannot report does not block
        // reminders.
        if (interruption != NotificationManager.INTERRUPTION_FILTER_ALL
                && interruption != NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
            return Delivery.DO_NOT_DISTURB;
        return null;
    }

    private static Delivery deliver(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Delivery blocked = notificationBlock(manager);
        if (blocked != null) return blocked;
        NotificationChannel channel = channel(context);
        // A channel the user turned off gives CHANNEL_OFF without posting.
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
            return Delivery.CHANNEL_OFF;
        Notification.Builder builder = new Notification.Builder(context, channel.getId())
                .setSmallIcon(R.drawable.notification_bell)
                .setContentTitle(QUESTION)
                .setContentText("放松：脑、颈、肩、胸、腹")
                .setCategory(Notification.CATEGORY_REMINDER)
                .setColor(0xff365f4f)
                .setAutoCancel(true)
                .setLocalOnly(!prefs(context).getBoolean("mirror", false))
                .setContentIntent(openApp(context));
        manager.notify(ALERT_ID, builder.build());
        return Delivery.SUBMITTED;
    }
}
