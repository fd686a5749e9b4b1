package kd.epm.eb.common.utils;

/**
 * String checks.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String value) {
        // A text of spaces only is not empty.
        return value == null || value.isEmpty();
    }

    /**
     * The opposite of isEmpty: false for null and for "".
     */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
