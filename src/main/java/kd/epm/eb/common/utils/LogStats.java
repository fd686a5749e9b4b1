package kd.epm.eb.common.utils;

/**
 * Collects the messages of one run into a single log line. {@link #addInfo} also notes the
 * milliseconds since the start.
 */
public class LogStats {

    private final StringBuilder text;

    /**
     * Timing starts when the object is built, so addInfo measures from construction.
     */
    private final long start = System.currentTimeMillis();

    public LogStats(String prefix) {
        this.text = new StringBuilder(prefix);
    }

    public LogStats add(String message) {
        text.append(message).append("; ");
        return this;
    }

    public LogStats addInfo(String message) {
        // For example, addInfo("load") 35 ms after start appends "[35ms] load; ".
        text.append('[').append(System.currentTimeMillis() - start).append("ms] ").append(message).append("; ");
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
