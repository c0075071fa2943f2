package unnamed;

import java.util.List;

public final class CollectionUtils {

    public static <T> List<T> listOf(T[] items) {
        return ArrayUtils.toList(items);
    }
}
