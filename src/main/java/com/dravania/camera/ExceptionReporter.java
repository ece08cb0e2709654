package com.dravania.camera;

/**
 * This is an interface to allow reporting android Exceptions.
 */
public interface ExceptionReporter {
    /**
     * @param fileName A name to connect log files with
     * @param e        exception to report
     */
    void handleException(final String fileName, final Exception e);
}
