package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapHelpers {

    private MapHelpers() {
    }

    /** A map from each pair's first to its second, in the given order. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> mapOf(ValuePair... pairs) {
        final Map<K, V> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) map.put((K) pair.first, (V) pair.second);
        return map;
    }
}
