package unnamed;

/** Stand-in for the UI engine's answer to a method call. */
public interface ChannelResult {

    void success(Object result);

    void notImplemented();
}
