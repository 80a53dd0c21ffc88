/*
 * Null-tolerant equality, and draining a Reader into a String.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Objects;

public final class CoreUtils {

    private CoreUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** The whole text that is left in the reader. */
    public static String readText(Reader reader) throws IOException {
        final StringWriter text = new StringWriter();
        // Copies from the reader's current position to end of stream, and does not close the
        // reader.
        reader.transferTo(text);
        return text.toString();
    }
}
