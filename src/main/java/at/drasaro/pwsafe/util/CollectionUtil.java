/*
 * Treats a null collection the same as an empty one.
 */
package at.drasaro.pwsafe.util;

import java.util.Collection;

public final class CollectionUtil {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

}
