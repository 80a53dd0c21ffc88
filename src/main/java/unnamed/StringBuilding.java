/*
 * Concatenates prefix, value and suffix; a null value renders as "null".
 */
package unnamed;

public final class StringBuilding {

    private StringBuilding() {
    }

    public static String wrap(Object value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
