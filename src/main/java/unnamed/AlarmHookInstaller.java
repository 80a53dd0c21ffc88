/*
 * Enables the AlarmHooks receiver component through the package manager. A static flag on
 * AlarmHooks makes repeat calls in the same process skip the system call.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.cymera.nagal.AlarmHooks;

public final class AlarmHookInstaller {

    private AlarmHookInstaller() {
    }

    /** Enables the AlarmHooks receiver that the manifest declares disabled, once per process. */
    public static void arm(Context context) {
        if (AlarmHooks.registered) return;
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, AlarmHooks.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Reached only if enabling did not throw.
        AlarmHooks.registered = true;
    }
}
