package unnamed;

public final class NumberParsing {

    private NumberParsing() {
    }

    /** The whole number, or null when the text is not one. */
    public static Long toLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
