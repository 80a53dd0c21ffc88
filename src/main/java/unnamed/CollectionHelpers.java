/*
 * List lookups that return null instead of throwing, and copies of boxed number collections into
 * primitive arrays in iteration order.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

public final class CollectionHelpers {

    private CollectionHelpers() {
    }

    /** The item at index, or null when the index is out of range. */
    public static <T> T getOrNull(int index, List<? extends T> list) {
        // A stored null also yields null, so callers can't tell it apart from an index out of
        // range.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static <T> T firstOrNull(List<? extends T> list) {
        // Only emptiness is checked; a null list throws.
        return list.isEmpty() ? null : list.get(0);
    }

    public static long[] toLongArray(Collection<Long> collection) {
        final long[] array = new long[collection.size()];
        int i = 0;
        // A null element throws NullPointerException when unboxed.
        for (Long value : collection) array[i++] = value;
        return array;
    }

    public static int[] toIntArray(Collection<Integer> collection) {
        final int[] array = new int[collection.size()];
        int i = 0;
        for (Integer value : collection) array[i++] = value;
        return array;
    }
}
