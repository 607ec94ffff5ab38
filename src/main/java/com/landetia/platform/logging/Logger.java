/*
 * Wraps an SLF4J logger and passes info and error messages to it unchanged. The package-private
 * constructor leaves creation to classes of this package, such as LoggerFactory.
 */
package com.landetia.platform.logging;

/**
 * The platform's logger, handing each message on to SLF4J.
 */
public final class Logger {
    private final org.slf4j.Logger delegate;

    Logger(final org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public void info(final String message) {
        delegate.info(message);
    }

    /**
     * Fills the {} placeholders of the format with the arguments; a trailing exception is logged
     * with its stack trace.
     */
    public void error(final String format, final Object... arguments) {
        // The varargs array reaches SLF4J as is, so SLF4J decides whether a trailing Throwable is
        // logged as the exception.
        delegate.error(format, arguments);
    }
}
