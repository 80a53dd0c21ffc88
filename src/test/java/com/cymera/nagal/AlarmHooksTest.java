/*
 * Robolectric tests for the boot receiver. The first test checks that the UI-side armHook call
 * enables the receiver through the package manager. The second checks that a boot broadcast
 * reschedules only saved alarms that are still ahead, as AlarmManager entries that open
 * MainActivity, and then finishes its pending result. A follow-up non-boot broadcast sent to the
 * same receiver schedules nothing new, but its own pending result is still finished.
 */
package com.cymera.nagal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import unnamed.NotificationScheduler;

@RunWith(RobolectricTestRunner.class)
public class AlarmHooksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts enabled receivers in this package that resolve for a boot intent.
     */
    private int bootReceivers() {
        return app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).size();
    }

    @Test
    public void armHookEnablesBootReceiver() {
        // Reset the static flag, since an earlier test in the same JVM may have set it, and arm
        // would then return early.
        AlarmHooks.registered = false;
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The receiver starts disabled, so a boot intent resolves to no receivers.
        assertEquals(0, bootReceivers());

        // The channel answers true once arming is done.
        assertEquals(true, Answer.call(activity, "armHook", null).value);
        assertEquals(1, bootReceivers());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, AlarmHooks.class)));
    }

    private static boolean finished(BroadcastReceiver.PendingResult result) {
        return shadowOf(result).getFuture().isDone();
    }

    @Test
    public void bootRestoresAlarmsStillAheadAndFinishesBroadcast() {
        final long now = System.currentTimeMillis();
        // One alarm an hour ahead and one an hour past; only the first should be restored.
        NotificationScheduler.save(app, 3, now + 3_600_000);
        NotificationScheduler.save(app, 4, now - 3_600_000);
        final Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        app.sendBroadcast(boot);
        // Idling the main looper delivers the broadcast and runs posted work before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        final List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(now + 3_600_000, alarms.get(0).getTriggerAtMs());
        final Intent open = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals("SELECT_NOTIFICATION", open.getAction());
        // The payload is the id and the trigger time joined by a colon, for example "3:" plus the
        // time.
        assertEquals("3:" + (now + 3_600_000), open.getStringExtra("payload"));
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        final BroadcastReceiver hooks = shadowOf(app).getReceiversForIntent(boot).get(0);
        final BroadcastReceiver.PendingResult bootResult = shadowOf(hooks).getOriginalPendingResult();
        // The receiver's pending result was finished after the restore.
        assertTrue(finished(bootResult));

        NotificationScheduler.save(app, 5, now + 7_200_000);
        // An explicit component lets the non-boot action reach the receiver.
        final Intent other = new Intent("com.cymera.nagal.OTHER").setComponent(new ComponentName(app, AlarmHooks.class));
        app.sendBroadcast(other);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one alarm: saved id 5 is not restored for this action.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // Each broadcast gets its own pending result, and this one is finished as well.
        assertNotSame(bootResult, shadowOf(hooks).getOriginalPendingResult());
        assertTrue(finished(shadowOf(hooks).getOriginalPendingResult()));
    }
}
