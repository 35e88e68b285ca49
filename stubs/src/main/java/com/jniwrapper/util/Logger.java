// Stand-in for the interop library's logger, writing through java.util.logging.
package com.jniwrapper.util;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger logger;

    private Logger(Class cls) {
        logger = java.util.logging.Logger.getLogger(cls.getName());
    }

    public static Logger getInstance(Class cls) {
        return new Logger(cls);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void warn(String message, Throwable cause) {
        logger.log(Level.WARNING, message, cause);
    }
}
