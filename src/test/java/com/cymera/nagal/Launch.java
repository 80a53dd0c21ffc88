/*
 * Runs the app once under Robolectric with the test acting as the UI side, driven by system
 * properties. It launches MainActivity from the launcher or with an alarm payload, then sends each
 * listed channel call and prints its answer. When a broadcast action is given, it saves the listed
 * alarms, sends that broadcast, lets the main looper run, and prints every alarm the AlarmManager
 * shadow holds.
 */
package com.cymera.nagal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.NotificationScheduler;

/**
 * The program's start (see README): Robolectric plays Android, this class the UI side.
 * Run by `mvn -q test -Dtest=Launch` with -Dpayload, -Dcalls, -Dalarms and -Dbroadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static List<Integer> numbers(String text) {
        // Splits on '/' and skips empty pieces, so "0/500/" gives [0, 500]; a piece that isn't a
        // number throws.
        return Arrays.stream(text.split("/")).filter(n -> !n.isEmpty()).map(Integer::valueOf).toList();
    }

    @Test
    public void start() {
        final Application app = RuntimeEnvironment.getApplication();
        final String payload = System.getProperty("payload", "");
        // With no payload, uses the launcher intent; otherwise uses the SELECT_NOTIFICATION intent
        // that alarm entries carry.
        final Intent intent = payload.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, MainActivity.class).setAction("SELECT_NOTIFICATION").putExtra("payload", payload);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("shows over lock screen: " + shadowOf(activity).getShowWhenLocked());

        // Each call is a method name; vibrate may add :timings:amps:repeat, numbers split by "/".
        for (String call : System.getProperty("calls", "").split(",")) {
            if (call.isEmpty()) continue;
            // For example, "vibrate:0/500:0/255:1" gives timings [0, 500], amps [0, 255] and
            // repeat 1; any parts past the fourth are ignored.
            final String[] parts = call.split(":");
            final Map<String, Object> arguments = new HashMap<>();
            if (parts.length > 1) arguments.put("timings", numbers(parts[1]));
            if (parts.length > 2) arguments.put("amps", numbers(parts[2]));
            if (parts.length > 3) arguments.put("repeat", Integer.valueOf(parts[3]));
            final Answer answer = Answer.call(activity, parts[0], arguments);
            System.out.println(parts[0] + " -> " + (answer.notImplemented ? "notImplemented" : answer.value));
        }

        final String broadcast = System.getProperty("broadcast", "");
        // Alarms are saved and a broadcast sent only when a broadcast action is given.
        if (broadcast.isEmpty()) return;
        for (String alarm : System.getProperty("alarms", "").split(",")) {
            if (alarm.isEmpty()) continue;
            final String[] parts = alarm.split(":");
            // Each alarm is written as id:triggerMs, for example "3:1700000000000".
            NotificationScheduler.save(app, Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
        }
        app.sendBroadcast(new Intent(broadcast));
        // Runs posted main-looper work, so the receiver's restore is done before the alarms are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        final List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        System.out.println(broadcast + " -> " + alarms.size() + " alarm(s) set");
        for (ScheduledAlarm alarm : alarms) {
            System.out.println("  at " + alarm.getTriggerAtMs() + " opens MainActivity with payload "
                    + shadowOf(alarm.operation).getSavedIntent().getStringExtra("payload"));
        }
    }
}
