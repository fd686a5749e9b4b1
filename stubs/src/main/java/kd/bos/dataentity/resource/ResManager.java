// Stand-in for the host platform: resource strings. No lookup; the given text is formatted.
package kd.bos.dataentity.resource;

/**
 * Returns the given text, with {@code %s} (in order) and {@code %1..%n} (by position) replaced by
 * the arguments.
 */
public class ResManager {

    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    private static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int next = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '%' || i + 1 >= text.length()) {
                sb.append(c);
                i++;
                continue;
            }
            char n = text.charAt(i + 1);
            if (n == 's' && next < args.length) {
                sb.append(args[next++]);
                i += 2;
                continue;
            }
            int j = i + 1;
            while (j < text.length() && Character.isDigit(text.charAt(j))) {
                j++;
            }
            int index = j > i + 1 ? Integer.parseInt(text.substring(i + 1, j)) : 0;
            if (index >= 1 && index <= args.length) {
                sb.append(args[index - 1]);
                i = j;
                continue;
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
