/*
 * Receives broadcasts and defers their handling to a task posted on the main thread, holding each
 * broadcast open with goAsync until that task finishes it. Each task is told whether the action is
 * one after which scheduled alarms must be restored.
 */
package com.cymera.nagal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.PendingResultFinisher;
import unnamed.ReceiverTask;
import unnamed.SetUtils;

public final class AlarmHooks extends BroadcastReceiver {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Broadcasts after which the scheduled alarms have to be restored.
    public static final Set<String> bootActions = SetUtils.setOf("android.intent.action.BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.MY_PACKAGE_REPLACED",
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");

    public static final ArrayList<PendingResult> pendingReceivers = new ArrayList<>();

    @Nullable
    public static Boolean exactAlarmGranted;

    public static boolean registered;

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        final String action = intent.getAction();
        final boolean doRestore = CollectionUtils.contains(bootActions, action);
        // The work runs on the main thread; the pending result is finished through the callback.
        final var task = new ReceiverTask(doRestore, new PendingResultFinisher(0, this.goAsync()),
                context.getApplicationContext());
        // Posting instead of running inline lets onReceive return at once; the task runs on a
        // later pass of the main looper.
        mainHandler.post(task);
    }

}
