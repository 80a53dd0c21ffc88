/*
 * Wraps a receiver's deferred work as one Runnable built from a flag, a finisher and a context.
 */
package unnamed;

import android.content.Context;

/** Restores the scheduled alarms when asked to, then finishes the broadcast. */
public final class ReceiverTask implements Runnable {

    private final boolean doRestore;
    private final PendingResultFinisher finisher;
    private final Context context;

    public ReceiverTask(boolean doRestore, PendingResultFinisher finisher, Context context) {
        this.doRestore = doRestore;
        this.finisher = finisher;
        this.context = context;
    }

    @Override
    public void run() {
        if (doRestore) NotificationScheduler.restore(context);
        // Runs after restore, so the broadcast stays pending until the alarms are rescheduled; if
        // restore throws, the finisher is skipped.
        finisher.run();
    }
}
