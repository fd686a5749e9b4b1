package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Id checks and conversions.
 */
public class IDUtils {

    private IDUtils() {
    }

    /**
     * @return true for null or 0
     */
    public static boolean isEmptyLong(Long id) {
        return id == null || id == 0L;
    }

    /**
     * Ids given as text to Long ids, in the set's order.
     */
    public static Set<Long> toLongs(Set<String> ids) {
        Set<Long> longs = new LinkedHashSet<>(16);
        for (String id : ids) {
            // Each text is trimmed first, so "1" and " 1" collapse into one id. Non-numeric text
            // throws NumberFormatException, and a null entry throws NullPointerException.
            longs.add(Long.parseLong(id.trim()));
        }
        return longs;
    }
}
