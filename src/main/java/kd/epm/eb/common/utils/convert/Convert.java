package kd.epm.eb.common.utils.convert;

/**
 * Lenient conversions with a default.
 */
public class Convert {

    private Convert() {
    }

    /**
     * A Boolean as it is; a number is true when not 0; the texts "true"/"1" and "false"/"0" (any
     * case, trimmed); anything else, null included, gives the default.
     */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double, so a tiny value like 0.0001 is true.
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        // "yes", "2" or "" match neither text and fall to the default.
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        return defaultValue;
    }
}
