/*
 * Stand-in for the platform's logger: hands every call on to slf4j, which fills {} placeholders.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t.getMessage()), t);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
