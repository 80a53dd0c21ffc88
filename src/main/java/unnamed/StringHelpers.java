package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringHelpers {

    private StringHelpers() {
    }

    /** The parts between literal delimiters, empty parts kept. */
    public static List<String> split(String text, String[] delimiters) {
        final List<String> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            String found = null;
            for (String delimiter : delimiters) {
                if (!delimiter.isEmpty() && text.startsWith(delimiter, i)) {
                    found = delimiter;
                    break;
                }
            }
            if (found == null) {
                i++;
            } else {
                parts.add(text.substring(start, i));
                i += found.length();
                start = i;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** At most the first n chars of the text. */
    public static String limitLength(int n, String text) {
        return text.length() <= n ? text : text.substring(0, n);
    }

    public static CharSequence trim(String text) {
        return text.strip();
    }
}
