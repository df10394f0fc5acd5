/*
 * Handles boot, app-replacement and clock-change broadcasts: it clears or refreshes lock-test
 * state, then re-arms reminders only when "enabled" is set.
 */
package cn.ixvilia.awareness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RestoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean rebooted = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        if (rebooted || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Reboot and package replacement both drop any stored "lockTestDue" before
            // rescheduling.
            Reminders.prefs(context).edit().remove("lockTestDue").apply();
        }
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            // A clock change without lock priority ends here, skipping any rescheduling.
            if (!Reminders.lockPriority(context)) {
                return;
            }
            Reminders.refreshLockTest(context);
        }
        if (!Reminders.prefs(context).getBoolean("enabled", false)) {
            return;
        }
        // Only a reboot takes a full schedule; other broadcasts reaching here resume.
        if (rebooted) {
            Reminders.schedule(context);
        } else {
            Reminders.resumeSchedule(context);
        }
    }
}
