// Stand-in for the host platform: log factory, on java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives a {@link Log} named after a class.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            @Override
            public void info(String msg) {
                logger.log(Level.INFO, msg);
            }

            @Override
            public void warn(String msg) {
                logger.log(Level.WARNING, msg);
            }

            @Override
            public void error(String msg) {
                logger.log(Level.SEVERE, msg);
            }
        };
    }
}
