package com.dravania.camera;

import android.util.Log;

/**
 * Static logging helper; every message goes out at info level under one shared tag.
 */
public class LO {
    private static String logId = "CameraLib";  //default tag
    private static ExceptionReporter reporter;

    public static void init(final String id) {
        LO.logId = id;
    }

    public static void i(final String str) {
        Log.i(logId, str);

    }

    /**
     * Logs a message together with the throwable's message and stack trace
     *
     * @param str Error Message
     * @param t   Throwable
     */
    public static void e(final String str, final Throwable t) {
        // Message and frames go into one info-level entry. A null message appears as the text
        // "null".
        String stacktrace = t.getMessage() + "\n";
        for (StackTraceElement x : t.getStackTrace()) {
            stacktrace += "\t" + x.toString() + "\n";
        }
        i(str + "\n" + stacktrace);
    }

    /**
     * Install an exception reporter
     *
     * @param reporter ExceptionReporter
     */
    public static void installExceptionReporter(final ExceptionReporter reporter) {
        LO.reporter = reporter;
    }

    /**
     * Passes an exception to the installed reporter, if any
     *
     * @param filename filename for storing report
     * @param e        exception to report
     */
    public static void reportException(final String filename, final Exception e) {
        // Reporting does nothing until a reporter has been installed.
        if (reporter != null) {
            reporter.handleException(filename, e);
        }
    }
}
