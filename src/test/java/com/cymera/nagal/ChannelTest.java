/*
 * Robolectric tests for MainActivity's method channel, each driving one call through Answer on a
 * freshly set-up activity. Most calls are checked against shadowed services. lastExit merges the
 * newest exit record with the saved crash file, health reports device state, and the open* calls
 * start settings or app screens and are checked by the intent each one starts. The vibrate calls
 * are checked through the vibrator shadow. Map answers are compared as key and value lists, so
 * their insertion order is part of the contract.
 */
package com.cymera.nagal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /** A device on which full-screen intents are allowed. */
    @Implements(NotificationManager.class)
    public static class FullScreenAllowed extends ShadowNotificationManager {
        /**
         * Reports that full-screen intents are allowed, so the canFullScreen answer can be seen as
         * true.
         */
        @Implementation
        protected boolean canUseFullScreenIntent() {
            return true;
        }
    }

    private MainActivity activity;

    @Before
    public void start() {
        // setup runs the activity through its normal launch lifecycle before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fails the test if the channel does not know the method, then returns the raw answer.
     */
    private Object call(String method, Map<String, ?> arguments) {
        final Answer answer = Answer.call(activity, method, arguments);
        assertFalse(answer.notImplemented);
        return answer.value;
    }

    /**
     * Pops the next intent the activity started, in start order, or null when none remain.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fixed description, timestamp 1234 and importance 100 keep lastExit's values predictable.
     */
    private void addExit(int reason, String trace) {
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(reason).setDescription("gone")
                        .setTimestamp(1234L).setImportance(100)
                        .setTraceInputStream(new ByteArrayInputStream(trace.getBytes(UTF_8))).build());
    }

    private Map<?, ?> lastExit() {
        return (Map<?, ?>) call("lastExit", null);
    }

    @Test
    public void lastExitReportsNewestRecordAndSavedCrash() throws Exception {
        // With no exit record and no crash file, lastExit answers null.
        assertNull(lastExit());
        // Crash file: the first line, 99, is the save time, then the trace; the CRLF is kept in
        // savedTrace.
        Files.write(new File(activity.getFilesDir(), "last_crash.txt").toPath(), "99\r\nstack".getBytes(UTF_8));
        addExit(ApplicationExitInfo.REASON_ANR, "main thread");

        final Map<?, ?> last = lastExit();
        // Key order is compared, not just the key set.
        assertEquals(List.of("reason", "name", "description", "at", "importance", "trace", "savedTrace", "savedAt"),
                List.copyOf(last.keySet()));
        // savedAt is parsed from the first line ("99" becomes 99L), while savedTrace is the whole
        // file unchanged; the name is the label for the ANR reason.
        assertEquals(List.of(ApplicationExitInfo.REASON_ANR, "응답 없음", "gone", 1234L, 100, "main thread",
                "99\r\nstack", 99L), List.copyOf(last.values()));
    }

    @Test
    public void lastExitCutsLongTraceDropsBadCrashFileAndLabelsUnknownReason() throws Exception {
        // A first line that isn't a number makes both saved fields null, though savedAt stays as a
        // key.
        Files.write(new File(activity.getFilesDir(), "last_crash.txt").toPath(), "soon\nstack".getBytes(UTF_8));
        // A 4500-char trace is cut to its first 4000; reason 77 has no label, so the name carries
        // the raw code.
        addExit(77, "x".repeat(4500));

        final Map<?, ?> last = lastExit();
        assertEquals("x".repeat(4000), last.get("trace"));
        assertEquals("알 수 없음(77)", last.get("name"));
        assertTrue(last.containsKey("savedAt"));
        assertNull(last.get("savedAt"));
        assertNull(last.get("savedTrace"));
    }

    @Test
    public void idIsAndroidId() {
        // Writes the secure setting that the id call reads back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call("id", null));
    }

    @Test
    public void healthReportsDeviceState() {
        // Optimisations ignored, exact alarms refused, and a maker given in mixed case.
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("M1");

        final Map<?, ?> health = (Map<?, ?>) call("health", null);
        assertEquals(List.of("battery", "exact", "fullScreen", "maker", "model", "sdk", "makerKills"),
                List.copyOf(health.keySet()));
        // The maker comes back lower-cased, fullScreen is false without the shadow below, sdk is
        // the emulated level 35, and this maker is flagged as one that kills apps.
        assertEquals(List.of(true, false, false, "xiaomi", "M1", 35, true), List.copyOf(health.values()));
    }

    @Test
    public void openBatteryOpensOptimisationSettings() {
        // Answers true once the settings activity is started.
        assertEquals(true, call("openBattery", null));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
    }

    @Test
    public void openBatteryIsFalseWhenNothingOpens() {
        // With checkActivities on, starting an activity nothing resolves throws, and both calls
        // then answer false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, call("openBattery", null));
        assertEquals(false, call("openKakaoT", null));
    }

    @Test
    public void openKakaoTOpensAppElseStorePage() {
        // With the app not installed, its store page opens instead.
        assertEquals(true, call("openKakaoT", null));
        assertEquals("market://details?id=com.kakao.taxi", started().getDataString());

        final ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.kakao.taxi";
        app.activityInfo.name = "com.kakao.taxi.Main";
        // Registering a launcher activity for the package makes the next call open it directly.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.kakao.taxi"), app);
        assertEquals(true, call("openKakaoT", null));
        assertEquals(new ComponentName("com.kakao.taxi", "com.kakao.taxi.Main"), started().getComponent());
    }

    @Test
    public void openMakerOpensMakerScreenElseAppDetails() {
        ShadowBuild.setManufacturer("samsung");
        // A listed maker opens its own battery screen.
        assertEquals(true, call("openMaker", null));
        assertEquals(new ComponentName("com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity"), started().getComponent());

        ShadowBuild.setManufacturer("Google");
        // An unlisted maker falls back to this app's details screen.
        assertEquals(true, call("openMaker", null));
        final Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.cymera.nagal", details.getDataString());
    }

    @Test
    public void openNotificationsOpensAppNotificationSettings() {
        assertEquals(true, call("openNotifications", null));
        final Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The package is passed as the settings extra.
        assertEquals("com.cymera.nagal", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    @Config(shadows = FullScreenAllowed.class)
    public void canFullScreenAsksNotificationManager() {
        // The answer mirrors the manager's canUseFullScreenIntent, forced true here.
        assertEquals(true, call("canFullScreen", null));
    }

    @Test
    public void leaveLockScreenSwitchesDisplayOff() {
        // A due alarm intent first puts the activity over the lock screen.
        activity.onNewIntent(MainActivityTest.alarmIn(0));
        assertTrue(MainActivityTest.overLockScreen(activity));
        assertEquals(true, call("leaveLockScreen", null));
        assertFalse(MainActivityTest.overLockScreen(activity));
    }

    private static float amplitudeOfSecondStep() {
        // The vibrator shadow keeps the last effect's segments in a static field; index 1 is the
        // second timing's step.
        final List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        return ((StepSegment) segments.get(1)).getAmplitude();
    }

    @Test
    public void vibratePlaysPatternAsAlarmAndStopVibrateCancelsIt() {
        final Vibrator vibrator = activity.getVibrator();
        shadowOf(vibrator).setHasAmplitudeControl(true);
        // Timings 0/500/500 with amplitudes 0/255/0, repeating from index 1.
        assertEquals(true, call("vibrate",
                Map.of("timings", List.of(0, 500, 500), "amps", List.of(0, 255, 0), "repeat", 1)));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {0, 500, 500}, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
        // Amplitude 255 is reported as the full 1.0 scale.
        assertEquals(1f, amplitudeOfSecondStep(), 0f);
        // The pattern is played with alarm usage attributes.
        assertEquals(VibrationAttributes.USAGE_ALARM,
                ((VibrationAttributes) shadowOf(vibrator).getVibrationAttributesFromLastVibration()).getUsage());

        assertEquals(true, call("stopVibrate", null));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void vibrateRefusesMissingOrEmptyTimingsAndPlaysPlainWaveformForOtherAmps() {
        final Vibrator vibrator = activity.getVibrator();
        shadowOf(vibrator).setHasAmplitudeControl(true);
        // Missing or empty timings answer false and start nothing.
        assertEquals(false, call("vibrate", Map.of("amps", List.of(255))));
        assertEquals(false, call("vibrate", Map.of("timings", List.of())));
        assertFalse(shadowOf(vibrator).isVibrating());

        // One amp for two timings doesn't match, so a waveform without amplitudes plays, and its
        // steps carry -1, the default amplitude.
        assertEquals(true, call("vibrate", Map.of("timings", List.of(0, 500), "amps", List.of(255))));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(-1f, amplitudeOfSecondStep(), 0f);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // An unknown method name reaches notImplemented instead of success.
        assertTrue(Answer.call(activity, "reboot", null).notImplemented);
    }
}
