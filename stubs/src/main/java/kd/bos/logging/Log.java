// Stand-in for the host platform: the log interface.
package kd.bos.logging;

/**
 * A named log.
 */
public interface Log {

    void info(String msg);

    void warn(String msg);

    void error(String msg);
}
