/*
 * Hosts the app's single screen and answers its method-channel calls. onCreate wraps any existing
 * default exception handler in a CrashHandler, registers handleMethodCall as the channel handler,
 * and passes the launch intent to handleLaunchIntent. That method, also called from onNewIntent,
 * decides whether the window may show over the lock screen and turn the screen on.
 * handleMethodCall dispatches on the method name to report the last process exit and a saved crash
 * file, device health flags and the device ID, open settings screens with fallbacks, play or stop
 * vibration patterns, and arm AlarmHookInstaller; the shared makerActivities table links the
 * health and openMaker branches.
 */
package com.cymera.nagal;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.AlarmHookInstaller;
import unnamed.ArrayHelpers;
import unnamed.BaseActivity;
import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.CollectionHelpers;
import unnamed.CoreUtils;
import unnamed.CrashHandler;
import unnamed.Encodings;
import unnamed.IterableHelpers;
import unnamed.MapHelpers;
import unnamed.NumberParsing;
import unnamed.StringBuilding;
import unnamed.StringHelpers;
import unnamed.TextLines;
import unnamed.ValuePair;

/**
 * Holds no instance fields: state lives in the window's lock-screen settings, the process-wide
 * default exception handler and the static makerActivities table, so handleMethodCall can be
 * static and take the activity as a parameter.
 */
public final class MainActivity extends BaseActivity {

    /* ===== 기존 예외 처리기를 감싼 처리기를 등록한다 ===== */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The previous handler is read before the new one is set so CrashHandler can receive it.
        // Both run before super.onCreate, so a crash inside it is also handled. A recreated
        // activity finds its CrashHandler already in place and does not wrap it again.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, previous));
        }
        super.onCreate(savedInstanceState);
        // Each call is forwarded with this activity, which handleMethodCall needs for system
        // services, the files directory and starting other screens.
        setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        // On a recreation (savedInstanceState non-null) the old launch intent is not replayed:
        // null reaches handleLaunchIntent, which turns lock-screen display off, so a restored
        // instance shows over the lock screen only if a new intent arrives.
        handleLaunchIntent(savedInstanceState == null ? getIntent() : null);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running instance re-evaluates lock-screen display from
        // scratch; the earlier decision is not kept.
        handleLaunchIntent(intent);
    }

    /**
     * 받은 {@link Intent}에 따라 잠금 화면 위 표시 여부를 정한다.
     * 기록에서 다시 연 경우에는 끄고, 알림 선택으로 열렸고 payload의 두 값이 모두 숫자이며
     * 두 번째 값이 지금부터 1분 이내의 시각일 때만 켠다.
     */
    public final void handleLaunchIntent(Intent intent) {
        // A relaunch from the recents list carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and
        // redelivers the original intent, so it is cut off first; otherwise an old notification
        // intent could put the screen over the lock screen again.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            setShowOverLockScreen(false);
            return;
        }

        // The payload is read as id:time split on ':'; a missing part or non-numeric text yields
        // null instead of an exception, and a payload with no ':' leaves scheduledAt null.
        final String payload = intent != null ? intent.getStringExtra("payload") : null;
        final String timePart = payload != null ?
                CollectionHelpers.getOrNull(1, StringHelpers.split(payload, ":")) : null;
        final Long scheduledAt = timePart != null ? NumberParsing.toLongOrNull(timePart) : null;
        boolean fromAlarmFullScreen = false;
        // Only the SELECT_NOTIFICATION action can turn display on; areEqual also copes with a null
        // intent or a null action.
        if (CoreUtils.areEqual(intent != null ? intent.getAction() : null, "SELECT_NOTIFICATION")) {
            Long scheduledId = null;
            if (payload != null) {
                final String idPart = CollectionHelpers.getOrNull(0,
                        StringHelpers.split(payload, ":"));
                if (idPart != null) {
                    scheduledId = NumberParsing.toLongOrNull(idPart);
                }
            }
            // Example: payload "7:T" with T thirty seconds ahead passes, T ninety seconds ahead
            // fails, and any T already past also passes, since only an upper bound is checked.
            // "x:T" fails because the id part does not parse.
            if (scheduledId != null && scheduledAt != null &&
                    scheduledAt <= System.currentTimeMillis() + 60000L) {
                fromAlarmFullScreen = true;
            }
        }

        // Every path that reaches here sets the flag explicitly, so a non-notification intent also
        // clears a show-over-lock state left from earlier.
        setShowOverLockScreen(fromAlarmFullScreen);
    }

    @Override
    public final void onDestroy() {
        try {
            final Vibrator v = getVibrator();
            // Cancels any running pattern, including one started with repeat >= 0, which would
            // otherwise keep looping after the screen is gone; errors are ignored so
            // super.onDestroy still runs.
            if (v != null) v.cancel();
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    /** 잠금 화면 위에 표시하고 화면을 켜는 설정을 켜거나 끈다. API 27 미만은 창 플래그를 쓴다. */
    public final void setShowOverLockScreen(boolean show) {
        // Both settings always move together, so showing over the lock screen also turns the
        // screen on and hiding clears both. Failures are swallowed, so callers such as
        // leaveLockScreen get no signal when the change did not apply.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(show);
                setTurnScreenOn(show);
            } else {
                if (show) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // ===================== helpers =====================

    public final boolean canUseFullScreen() {
        // Before API 34 there is no per-app full-screen grant to check, so true is returned; from
        // API 34 the NotificationManager decides, and a missing service counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        final NotificationManager nm = getSystemService(NotificationManager.class);
        return nm != null && nm.canUseFullScreenIntent();
    }

    /**
     * Gives the Korean label that lastExit sends next to the raw reason code. Any code without a
     * case, including ones a newer platform adds, falls to the default branch, whose label carries
     * the number itself.
     */
    private static String classifyReason(ApplicationExitInfo info) {
        final int reason = info.getReason();
        return switch (reason) {
            case ApplicationExitInfo.REASON_ANR -> "응답 없음";
            case ApplicationExitInfo.REASON_SIGNALED -> "시스템이 종료함";
            case ApplicationExitInfo.REASON_LOW_MEMORY -> "메모리 부족";
            case ApplicationExitInfo.REASON_CRASH -> "앱 오류로 꺼짐";
            case ApplicationExitInfo.REASON_CRASH_NATIVE -> "시스템 오류로 꺼짐";
            case ApplicationExitInfo.REASON_USER_REQUESTED -> "사용자가 종료함";
            case ApplicationExitInfo.REASON_USER_STOPPED -> "사용자가 강제 중지함";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "연결된 앱이 꺼져서 종료됨";
            case ApplicationExitInfo.REASON_OTHER -> "기타";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "자원을 너무 많이 써서 꺼짐";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "시작하지 못함";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "권한이 바뀌어 종료됨";
            case ApplicationExitInfo.REASON_EXIT_SELF -> "앱이 스스로 종료함";
            default -> StringBuilding.wrap(reason, "알 수 없음(", ")");
        };
    }

    /**
     * API 31 and later get the default vibrator through VibratorManager; older versions ask for
     * the vibrator service directly. Null comes back when the service is unavailable, and every
     * caller checks for it.
     */
    public final Vibrator getVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        //noinspection deprecation
        return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }


    /* ===== 제조사별 자동 실행/배터리 설정 화면 (패키지, 액티비티) ===== */
    public static final Map<String, ValuePair> makerActivities = MapHelpers.mapOf(
            new ValuePair("samsung", new ValuePair(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"
            )),
            new ValuePair("xiaomi", new ValuePair(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )),
            new ValuePair("redmi", new ValuePair(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )),
            new ValuePair("poco", new ValuePair(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )),
            new ValuePair("huawei", new ValuePair(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )),
            new ValuePair("oppo", new ValuePair(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            )),
            new ValuePair("realme", new ValuePair(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            )),
            new ValuePair("vivo", new ValuePair(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            ))
    );

    /**
     * Dispatches on call.method, and each branch replies through result with a plain value, a map
     * or null. Branches that open screens catch the failure when no activity accepts the intent
     * and report false.
     */
    public static void handleMethodCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        switch (call.method) {
            /* 마지막 종료 사유와 저장된 충돌 기록 */
            case "lastExit" -> {
                // Stays null below API 30 or when the system holds no exit record, and that null
                // is what the caller receives.
                Object last = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final ActivityManager am = (ActivityManager)
                            activity.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        // pid 0 matches any process of this package and maxNum 1 keeps only the
                        // latest record, so firstOrNull yields the most recent exit, or null for
                        // an empty list.
                        final List<ApplicationExitInfo> list = am
                                .getHistoricalProcessExitReasons(activity.getPackageName(), 0, 1);
                        final ApplicationExitInfo info = CollectionHelpers.firstOrNull(list);
                        if (info != null) {
                            String traceStr;
                            try {
                                // The stream is null when the platform kept no trace for this
                                // exit. Any read failure also leaves traceStr null, and the text
                                // goes through limitLength with 4000 to keep the reply bounded.
                                final InputStream ts = info.getTraceInputStream();
                                if (ts != null) {
                                    try (BufferedReader reader = new BufferedReader(
                                            new InputStreamReader(ts, Encodings.DEFAULT), 8192)) {
                                        traceStr = StringHelpers.limitLength(4000, CoreUtils.readText(reader));
                                    }
                                } else {
                                    traceStr = null;
                                }
                            } catch (Throwable t) {
                                traceStr = null;
                            }

                            // 저장된 충돌 파일: 첫 줄은 저장 시각, 전체는 기록 내용
                            ValuePair crash = null;
                            try {
                                // The file is read whole, and its trimmed first line must parse as
                                // a long or the record is dropped. Example: a file starting
                                // "12345" then more lines gives savedAt 12345 and a savedTrace
                                // holding the full text, first line included; a first line "abc"
                                // leaves both null.
                                final File file = new File(activity.getFilesDir(), "last_crash.txt");
                                if (file.exists()) {
                                    final String saved;
                                    try (InputStreamReader reader = new InputStreamReader(
                                            new FileInputStream(file), Encodings.DEFAULT)) {
                                        saved = CoreUtils.readText(reader);
                                    }
                                    final TextLines lines = new TextLines(saved);
                                    final String firstLine = lines.hasNext() ? lines.next() : null;
                                    if (firstLine != null) {
                                        final Long savedAt = NumberParsing.toLongOrNull(
                                                StringHelpers.trim(firstLine).toString());
                                        if (savedAt != null) {
                                            crash = new ValuePair(savedAt, saved);
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                crash = null;
                            }

                            // These keys are the reply's contract: reason is the raw code, name
                            // its label and at the exit timestamp. The crash file is consulted
                            // only when an exit record exists, and its fields are null when the
                            // file is absent or invalid.
                            last = MapHelpers.mapOf(
                                    new ValuePair("reason", info.getReason()),
                                    new ValuePair("name", classifyReason(info)),
                                    new ValuePair("description", info.getDescription()),
                                    new ValuePair("at", info.getTimestamp()),
                                    new ValuePair("importance", info.getImportance()),
                                    new ValuePair("trace", traceStr),
                                    new ValuePair("savedTrace", crash != null ? (String) crash.second : null),
                                    new ValuePair("savedAt", crash != null ? (Long) crash.first : null)
                            );
                        }
                    }
                }
                result.success(last);
            }
            // The value is passed through as Settings returns it, and is null if the setting is
            // absent.
            case "id" -> result.success(Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            case "health" -> {
                final PowerManager pm = (PowerManager) activity
                        .getSystemService(Context.POWER_SERVICE);
                final AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                final boolean battery =
                        pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
                // Below API 31 exact alarms need no special grant, so exact is true whatever
                // AlarmManager reports.
                final boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        (am != null && am.canScheduleExactAlarms());
                // The manufacturer is lowercased with Locale.ROOT, so "Samsung" matches the
                // "samsung" key whatever the device locale; makerKills is true only for a maker
                // listed in makerActivities.
                final ValuePair makerActivity =
                        makerActivities.get(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
                result.success(MapHelpers.mapOf(
                        new ValuePair("battery", battery),
                        new ValuePair("exact", exact),
                        new ValuePair("fullScreen", activity.canUseFullScreen()),
                        new ValuePair("maker", Build.MANUFACTURER.toLowerCase(Locale.ROOT)),
                        new ValuePair("model", Build.MODEL),
                        new ValuePair("sdk", Build.VERSION.SDK_INT),
                        new ValuePair("makerKills", makerActivity != null)
                ));
            }
            case "openBattery" -> {
                // ok only means startActivity did not throw; it says nothing about what the user
                // does on that screen.
                final Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                boolean ok = false;
                try {
                    activity.startActivity(i);
                    ok = true;
                } catch (Throwable ignored) {
                }
                result.success(ok);
            }
            /* 카카오 T 앱, 없으면 스토어 페이지를 연다 */
            case "openKakaoT" -> {
                // Tried in order: the installed app's launch intent, the store app link, then the
                // web store page. The first intent that starts without throwing ends the loop. A
                // null launch intent, if the list keeps it, throws on addFlags and the loop moves
                // on. FLAG_ACTIVITY_NEW_TASK opens each target in its own task.
                final List<Intent> chain = ArrayHelpers.toList(
                        activity.getPackageManager().getLaunchIntentForPackage("com.kakao.taxi"),
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.taxi")),
                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=com.kakao.taxi")));
                boolean ok = false;
                for (Intent intent : chain) {
                    try {
                        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        ok = true;
                        break;
                    } catch (Throwable ignored) {
                    }
                }
                result.success(ok);
            }
            /* 제조사 설정 화면, 없거나 실패하면 앱 정보 화면 */
            case "openMaker" -> {
                // Uses the same lowercase key as health, so an explicit component is tried only
                // for makers that health reports through makerKills.
                final String m = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
                final ValuePair makerActivity = makerActivities.get(m);
                boolean ok = false;
                if (makerActivity != null) {
                    // A component that is not installed or not exported throws here, which leaves
                    // ok false and falls through to the app details screen.
                    try {
                        activity.startActivity(new Intent()
                                .setComponent(new ComponentName((String) makerActivity.first,
                                        (String) makerActivity.second))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        ok = true;
                    } catch (Throwable ignored) {
                    }
                }
                if (!ok) {
                    try {
                        // The package: URI points the details screen at this app; ok stays false
                        // only if this fallback fails too.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + activity.getPackageName())));
                        ok = true;
                    } catch (Throwable ignored) {
                    }
                }
                result.success(ok);
            }
            /* 알림 설정 화면, 실패하면 앱 정보 화면 */
            case "openNotifications" -> {
                boolean ok = false;
                // The per-app notification settings action exists from API 26; older versions go
                // straight to the app details screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                        ok = true;
                    } catch (Throwable ignored) {
                    }
                }
                if (!ok) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + activity.getPackageName())));
                        ok = true;
                    } catch (Throwable ignored) {
                    }
                }
                result.success(ok);
            }
            case "canFullScreen" -> result.success(activity.canUseFullScreen());
            // Always replies true, since setShowOverLockScreen swallows its own failures.
            case "leaveLockScreen" -> {
                activity.setShowOverLockScreen(false);
                result.success(true);
            }
            /* 진동 패턴 재생 */
            case "vibrate" -> {
                // timings and amps arrive as lists of numbers. Each element is cast to Number, so
                // an element of any other type throws out of this handler instead of producing
                // false.
                final List<?> l = (List<?>) call.argument("timings");
                final long[] timings;
                if (l != null) {
                    final ArrayList<Long> longs = new ArrayList<>(IterableHelpers.sizeOrDefault(l));
                    for (Object item : l) {
                        longs.add(((Number) item).longValue());
                    }
                    timings = CollectionHelpers.toLongArray(longs);
                } else {
                    timings = null;
                }
                final List<?> al = (List<?>) call.argument("amps");
                int[] amplitudes = null;
                if (al != null) {
                    final ArrayList<Integer> ints = new ArrayList<>(IterableHelpers.sizeOrDefault(al));
                    for (Object item : al) {
                        ints.add(((Number) item).intValue());
                    }
                    amplitudes = CollectionHelpers.toIntArray(ints);
                }
                final Integer repeatObj = (Integer) call.argument("repeat");
                // A repeat of -1 plays the pattern once; any other value is the index in timings
                // where looping restarts, and the loop runs until cancel. Example: timings [0,
                // 800, 400] with repeat 0 waits 0 ms, vibrates 800 ms, pauses 400 ms and starts
                // over.
                final int repeat = repeatObj != null ? repeatObj : -1;
                boolean ok = false;
                if (timings != null) {
                    final Vibrator v = activity.getVibrator();
                    // Empty timings, a missing vibrator or a device without vibrator hardware give
                    // false without touching the device.
                    if (v != null && v.hasVibrator() && timings.length != 0) {
                        try {
                            // Before API 26 only the raw pattern call exists, so amplitudes and
                            // alarm usage are dropped there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                final VibrationEffect eff;
                                // Amplitudes are used only when they pair one-to-one with timings
                                // and the hardware can vary strength; otherwise the timings
                                // alternate off and on at default strength.
                                if (amplitudes != null && amplitudes.length == timings.length &&
                                        v.hasAmplitudeControl()) {
                                    eff = VibrationEffect.createWaveform(timings, amplitudes, repeat);
                                } else {
                                    eff = VibrationEffect.createWaveform(timings, repeat);
                                }
                                // Alarm usage is attached so the system files the vibration under
                                // its alarm category; API 33 and later take VibrationAttributes,
                                // older versions the AudioAttributes overload.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    v.vibrate(eff,
                                            VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
                                } else {
                                    //noinspection deprecation
                                    v.vibrate(eff, new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_ALARM)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build());
                                }
                            } else {
                                //noinspection deprecation
                                v.vibrate(timings, repeat);
                            }
                            // Reached only if vibrate did not throw; an out-of-range repeat index
                            // or a bad amplitude throws, is caught and leaves ok false.
                            ok = true;
                        } catch (Throwable ignored) {
                        }
                    }
                }
                result.success(ok);
            }
            /* 진동 중단 */
            case "stopVibrate" -> {
                // The reply is true in every case, whether or not a vibrator existed or cancel
                // succeeded.
                try {
                    final Vibrator v = activity.getVibrator();
                    if (v != null) v.cancel();
                } catch (Throwable ignored) {
                }
                result.success(true);
            }
            case "armHook" -> {
                // Passes the application context, which outlives this activity; the reply is true
                // without checking any outcome of arm.
                AlarmHookInstaller.arm(activity.getApplicationContext());
                result.success(true);
            }
            // Unknown method names get notImplemented, so the caller can tell them apart from a
            // false result.
            default -> result.notImplemented();
        }
    }
}
