/*
 * Membership test that treats a null collection as containing nothing.
 */
package unnamed;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> boolean contains(Collection<? extends T> collection, T element) {
        return collection != null && collection.contains(element);
    }
}
