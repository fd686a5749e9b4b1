// Stand-in for the host platform: server time.
package kd.bos.servicehelper;

import java.util.Date;

/**
 * The server's current time.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
