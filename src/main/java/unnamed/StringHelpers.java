package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

public final class StringHelpers {

    private StringHelpers() {
    }

    /** The parts between literal delimiters, empty parts kept. */
    public static List<String> split(String text, String... delimiters) {
        final StringJoiner pattern = new StringJoiner("|");
        for (String delimiter : delimiters) pattern.add(Pattern.quote(delimiter));
        return Arrays.asList(text.split(pattern.toString(), -1));
    }

    /** At most the first n chars of the text. */
    public static String limitLength(int n, String text) {
        return text.length() <= n ? text : text.substring(0, n);
    }

    public static CharSequence trim(String text) {
        return text.strip();
    }
}
