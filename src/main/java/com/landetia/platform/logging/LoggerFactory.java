/*
 * Each call builds a new platform Logger around the SLF4J logger named after the given class.
 */
package com.landetia.platform.logging;

/**
 * Creates the platform's loggers, each handing on to the SLF4J logger of the same name.
 */
public final class LoggerFactory {

    /**
     * Only static methods are used, so construction is blocked.
     */
    private LoggerFactory() {
    }

    public static Logger getLogger(final Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
