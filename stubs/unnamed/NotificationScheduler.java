package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

/**
 * Stand-in for the UI side's notification scheduler, which no registry serves. It keeps the
 * scheduled alarms (id to time in epoch ms) in SharedPreferences and, asked to restore, sets an
 * AlarmManager alarm for each one still ahead that opens the app with SELECT_NOTIFICATION and
 * the payload "id:epochMs".
 */
public final class NotificationScheduler {

    private static final String STORE = "scheduled_notifications";

    private NotificationScheduler() {
    }

    /** Keeps an alarm in the store, as the UI side leaves it when it schedules one. */
    public static void save(Context context, int id, long at) {
        store(context).edit().putLong(String.valueOf(id), at).apply();
    }

    public static void restore(Context context) {
        final AlarmManager alarms = context.getSystemService(AlarmManager.class);
        final boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
        for (Map.Entry<String, ?> alarm : store(context).getAll().entrySet()) {
            final long at = (Long) alarm.getValue();
            if (at <= System.currentTimeMillis()) continue;
            final int id = Integer.parseInt(alarm.getKey());
            final Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    .setAction("SELECT_NOTIFICATION")
                    .putExtra("payload", id + ":" + at);
            final PendingIntent pending = PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (exact) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            }
        }
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
