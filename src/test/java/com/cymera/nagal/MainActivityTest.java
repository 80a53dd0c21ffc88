/*
 * Robolectric tests for MainActivity's lifecycle. They cover crash-handler installation across
 * recreation and when the activity shows over the lock screen for alarm intents. They also check
 * that destroying the activity stops vibration, and that a crash is written to the files dir,
 * passed on to the previous handler and reported back by lastExit. The static helpers build alarm
 * intents and read the lock-screen state, and ChannelTest reuses them.
 */
package com.cymera.nagal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import unnamed.CrashHandler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The intent an alarm opens: SELECT_NOTIFICATION with a payload extra, which may be null.
     */
    static Intent alarm(String payload) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("SELECT_NOTIFICATION").putExtra("payload", payload);
    }

    static Intent alarmIn(long ms) {
        // Payload id 7 with a trigger time offset from now; a negative offset means the time has
        // passed.
        return alarm("7:" + (System.currentTimeMillis() + ms));
    }

    static boolean overLockScreen(MainActivity activity) {
        final ShadowActivity shadow = shadowOf(activity);
        // Show-when-locked and turn-screen-on must switch together; this checks that before
        // reporting.
        assertEquals(shadow.getShowWhenLocked(), shadow.getTurnScreenOn());
        return shadow.getShowWhenLocked();
    }

    @Test
    public void startInstallsCrashHandlerAndChannelHandler() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // setup installs a CrashHandler as the JVM-wide default handler.
        final Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashHandler);

        final MainActivity activity = controller.recreate().get();
        // Recreation leaves the same handler installed instead of replacing it.
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(true, Answer.call(activity, "leaveLockScreen", null).value);
        assertFalse(overLockScreen(activity));
    }

    @Test
    public void dueAlarmShowsOverLockScreenAtLaunchAndThroughNewIntent() {
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, alarmIn(30_000)).setup();
        assertTrue(overLockScreen(controller.get()));

        // Ten minutes ahead is not due and turns the display off; five seconds past is due again.
        controller.newIntent(alarmIn(10 * 60_000));
        assertFalse(overLockScreen(controller.get()));
        controller.newIntent(alarmIn(-5_000));
        assertTrue(overLockScreen(controller.get()));
    }

    @Test
    public void otherIntentsSwitchLockScreenDisplayOff() {
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, alarmIn(0)).setup();
        // Cases that should not count as a due alarm: an id that isn't a number, no time, no
        // payload, another action, or a launch from history.
        final Intent[] others = {
                alarm("x:" + System.currentTimeMillis()),
                alarm("7"),
                alarm(null),
                alarmIn(0).setAction(Intent.ACTION_VIEW),
                alarmIn(0).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY),
        };
        for (Intent other : others) {
            // Show over the lock screen again before each case, so any drop comes from that intent
            // alone.
            controller.newIntent(alarmIn(0));
            assertTrue(overLockScreen(controller.get()));
            controller.newIntent(other);
            assertFalse(other.toString(), overLockScreen(controller.get()));
        }

        controller.newIntent(alarmIn(0));
        // Recreating after a due alarm leaves the lock-screen display off.
        controller.recreate();
        assertFalse(overLockScreen(controller.get()));
    }

    @Test
    public void onDestroyStopsRepeatingVibration() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Vibrator vibrator = controller.get().getVibrator();
        assertEquals(true, Answer.call(controller.get(), "vibrate",
                Map.of("timings", List.of(0, 500, 500), "repeat", 0)).value);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Tearing down through destroy must cancel the vibration.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void crashIsSavedHandedOnAndReportedByLastExit() throws Exception {
        final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        // Installed before setup, so CrashHandler captures this recorder as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final RuntimeException crash = new IllegalStateException("boom");
            final long from = System.currentTimeMillis();
            // Invokes the installed handler directly instead of crashing the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);

            final String saved = new String(Files.readAllBytes(
                    new File(activity.getFilesDir(), "last_crash.txt").toPath()), UTF_8);
            // Splits once at the first newline: the save time, then the whole stack trace.
            final String[] parts = saved.split("\n", 2);
            final long savedAt = Long.parseLong(parts[0]);
            assertTrue(savedAt >= from && savedAt <= System.currentTimeMillis());
            assertTrue(parts[1].startsWith("java.lang.IllegalStateException: boom"));
            // The trace includes this test method's own frame.
            assertTrue(parts[1].contains("crashIsSavedHandedOnAndReportedByLastExit"));

            shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                    ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH).build());
            final Map<?, ?> last = (Map<?, ?>) Answer.call(activity, "lastExit", null).value;
            assertEquals(savedAt, last.get("savedAt"));
            // savedTrace is the whole file, time line included.
            assertEquals(saved, last.get("savedTrace"));
        } finally {
            // Restores the JVM-wide handler so later tests start from the original.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
