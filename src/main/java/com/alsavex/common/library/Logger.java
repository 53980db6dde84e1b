/*
 * Routes log output to Android's Log and, for errors, to an optional LogListener. The
 * loggingEnabled flag controls only the printing to logcat; listener callbacks fire whether it is
 * on or off. The same flag changes how checks behave: when it is on, a false condition throws a
 * junit AssertionFailedError, and when it is off, the failure is passed to the listener instead.
 * init is meant to be called once; a repeated call is reported through Log.wtf but still replaces
 * the flag and the listener.
 */
package com.alsavex.common.library;

import android.util.Log;

import junit.framework.Assert;

public class Logger {
    /**
     * Defaults to true, so before init every message is printed and failed checks throw.
     */
    private static boolean loggingEnabled = true;
    private static boolean initialized = false;
    private static LogListener listener;

    public interface LogListener {
        public void onMessage(String message);
        public void onException(Throwable e);
    }

    public synchronized static void setListener(LogListener listener) {
        Logger.listener = listener;
    }

    public synchronized static void init(boolean enabled, LogListener listener) {
        if (initialized) {
            Log.wtf("Log", "Already initialized");
        }

        Logger.loggingEnabled = enabled;
        setListener(listener);
        initialized = true;
    }

    private static void printLog(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    private static void printLogWithThrowable(int priority, String tag, String message, Throwable t) {
        // The stack trace of t is printed on the lines after the message.
        Log.println(priority, tag, message + "\n" + Log.getStackTraceString(t));
    }

    public static void logInfo(String tag, String message) {
        if (loggingEnabled) {
            printLog(Log.INFO, tag, message);
        }
    }

    /**
     * The listener receives the combined text "tag:message", for example "FileUtils:failed to
     * create directory".
     */
    public static void logError(String tag, String message) {
        if (loggingEnabled) {
            printLog(Log.ERROR, tag, message);
        }

        if (listener != null) {
            listener.onMessage(tag + ":" + message);
        }
    }

    /**
     * Unlike logError, the listener receives both the combined text and the throwable itself.
     */
    public static void logErrorWithThrowable(String tag, String message, Throwable t) {
        if (loggingEnabled) {
            printLogWithThrowable(Log.ERROR, tag, message, t);
        }

        if (listener != null) {
            listener.onMessage(tag + ":" + message);
            listener.onException(t);
        }
    }

    public static void logException(String tag, Throwable t) {
        // If t has no message, the printed text and the listener text carry the word "null".
        logErrorWithThrowable(tag, t.getMessage(), t);
    }

    public static void logDebug(String tag, String message) {
        if (loggingEnabled) {
            printLog(Log.DEBUG, tag, message);
        }
    }

    public static void logVerbose(String tag, String message) {
        if (loggingEnabled) {
            printLog(Log.VERBOSE, tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (loggingEnabled) {
            printLog(Log.WARN, tag, message);
        }
    }

    /**
     * The message is wrapped in a new Exception, so the listener receives a throwable (with a
     * stack trace from this method) rather than a plain text message.
     */
    public static void reportError(String tag, String message) {
        if (loggingEnabled) {
            printLog(Log.ERROR, tag, message);
        }

        if (listener != null) {
            listener.onException(new Exception(message));
        }
    }

    /**
     * The condition is always false, so this throws when logging is enabled and only reports
     * through reportError otherwise.
     */
    public static void fail(String tag, String explanation) {
        check(tag, false, explanation);
    }

    /**
     * When logging is enabled, failureMessage is not used; the assertion throws without it.
     */
    public static void check(String tag, boolean condition, String failureMessage) {
        if (loggingEnabled) {
            Assert.assertTrue(condition);
        } else {
            if (!condition) {
                reportError(tag, failureMessage);
            }
        }
    }

    /**
     * Same as check, except that when logging is disabled the given throwable is passed on through
     * logException.
     */
    public static void checkWithThrowable(String tag, boolean condition, Throwable t) {
        if (loggingEnabled) {
            Assert.assertTrue(condition);
        } else {
            if (!condition) {
                logException(tag, t);
            }
        }
    }

    public static void failWithThrowable(String tag, Throwable t) {
        checkWithThrowable(tag, false, t);
    }
}
