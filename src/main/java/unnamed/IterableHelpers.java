package unnamed;

import java.util.Collection;

public final class IterableHelpers {

    private IterableHelpers() {
    }

    /** A collection's size, else a default capacity. */
    public static int sizeOrDefault(Iterable<?> iterable) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
    }
}
