package unnamed;

import android.app.Activity;

import java.util.function.BiConsumer;

/**
 * Stand-in for the UI engine's host activity, which no registry serves: a plain Activity that
 * carries the method channel. The app sets the channel's handler; the UI side's calls come in
 * through {@link #onMethodCall}, and with no handler set a call is answered notImplemented.
 */
public class BaseActivity extends Activity {

    private BiConsumer<ChannelCall, ChannelResult> methodCallHandler;

    public final void setMethodCallHandler(BiConsumer<ChannelCall, ChannelResult> handler) {
        methodCallHandler = handler;
    }

    public final void onMethodCall(ChannelCall call, ChannelResult result) {
        if (methodCallHandler == null) {
            result.notImplemented();
        } else {
            methodCallHandler.accept(call, result);
        }
    }
}
