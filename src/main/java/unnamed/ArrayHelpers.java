package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayHelpers {

    private ArrayHelpers() {
    }

    /** The array's items in order; null items are kept. */
    @SafeVarargs
    public static <T> List<T> toList(T... array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
