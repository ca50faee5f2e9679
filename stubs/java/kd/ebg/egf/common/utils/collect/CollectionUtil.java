// Replaces the EBG framework's CollectionUtil (kd.ebg.egf.common.utils.collect): null-safe collection checks.
package kd.ebg.egf.common.utils.collect;

import java.util.Collection;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
