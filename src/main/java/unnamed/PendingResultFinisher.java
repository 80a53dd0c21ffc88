package unnamed;

import android.content.BroadcastReceiver;

/** Finishes a broadcast's pending result; action 0 is the only one: finish it. */
public final class PendingResultFinisher implements Runnable {

    private final int action;
    private final BroadcastReceiver.PendingResult pendingResult;

    public PendingResultFinisher(int action, BroadcastReceiver.PendingResult pendingResult) {
        this.action = action;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        if (action == 0) pendingResult.finish();
    }
}
