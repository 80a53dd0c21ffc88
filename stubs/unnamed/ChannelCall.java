package unnamed;

import java.util.Map;

/** Stand-in for the UI engine's method call: a method name and its arguments. */
public final class ChannelCall {

    public final String method;
    private final Map<String, ?> arguments;

    public ChannelCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when it or the map is absent. */
    public Object argument(String key) {
        return arguments != null ? arguments.get(key) : null;
    }
}
