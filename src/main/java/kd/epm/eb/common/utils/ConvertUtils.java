package kd.epm.eb.common.utils;

/**
 * Value conversions.
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * A number, or its text, as Long; null and "" give 0.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            // Decimals are truncated, so 2.9 gives 2.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        // Any other text must be a plain integer; "1.5" or "abc" throw NumberFormatException.
        return Long.parseLong(text);
    }
}
