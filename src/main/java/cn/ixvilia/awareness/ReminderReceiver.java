/*
 * Receives the two alarm actions that Reminders sets. The lock-screen test goes straight to
 * deliverLockTest, while a tick is delivered only when reminders are enabled and the saved due
 * time has been reached.
 */
package cn.ixvilia.awareness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Reminders.LOCK_TEST.equals(action)) {
            Reminders.deliverLockTest(context);
            return;
        }
        SharedPreferences prefs = Reminders.prefs(context);
        if (Reminders.TICK.equals(action) && prefs.getBoolean("enabled", false)) {
            long now = SystemClock.elapsedRealtime();
            // The 500 ms slack lets an alarm that fires slightly early still count; a stale tick
            // whose due time has since moved later is ignored.
            if (now + 500 >= prefs.getLong("due", 0)) {
                // Schedule the next tick before delivering this one.
                Reminders.schedule(context);
                Reminders.deliverAndRecord(context);
            }
        }
    }
}
