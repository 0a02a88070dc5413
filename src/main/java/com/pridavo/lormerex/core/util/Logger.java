package com.pridavo.lormerex.core.util;

import android.util.Log;

import java.util.Locale;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

/**
 * Thin wrapper over android.util.Log with one fixed tag per instance.
 */
public class Logger {
    /**
     * Shared instance with the tag "Manager". CoreUtil keeps its own "U2Manager" instance.
     */
    public static final Logger LOGGER = new Logger("Manager");
    private String TAG;
    /**
     * Everything is logged until setDebug(false) is called.
     */
    private Boolean isDebug = true;

    public Logger(String TAG) {
        this.TAG = TAG;
    }

    /**
     * Tag and level are ignored, so every level is switched on or off together. A null isDebug
     * throws on the next log call.
     */
    public boolean isLoggable(String tag, int level) {
        return isDebug;
    }

    /**
     * Affects only this instance; other Logger objects keep their own flag.
     */
    public void setDebug(Boolean isDebug) {
        this.isDebug = isDebug;
    }

    public void v(String msg) {
        if (isLoggable(TAG, VERBOSE)) {
            Log.v(TAG, msg);
        }
    }

    public void v(String format, Object... args) {
        if (isLoggable(TAG, VERBOSE)) {
            // Locale.ENGLISH keeps number formatting the same on every device. For example, "%.1f"
            // with 1.5 gives "1.5", never "1,5".
            String msg = String.format(Locale.ENGLISH, format, args);
            Log.v(TAG, msg);
        }
    }

    public void v(String msg, Throwable t) {
        if (isLoggable(TAG, VERBOSE)) {
            Log.v(TAG, msg, t);
        }
    }

    /**
     * A call with only a message lands here, so a literal "%" in it is printed as is, not treated
     * as a format.
     */
    public void d(String msg) {
        if (isLoggable(TAG, DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    public void d(String format, Object... args) {
        if (isLoggable(TAG, DEBUG)) {
            String msg = String.format(Locale.ENGLISH, format, args);
            Log.d(TAG, msg);
        }
    }

    public void d(String msg, Throwable t) {
        if (isLoggable(TAG, DEBUG)) {
            Log.d(TAG, msg, t);
        }
    }

    public void i(String msg) {
        if (isLoggable(TAG, INFO)) {
            Log.i(TAG, msg);
        }
    }

    public void i(String format, Object... args) {
        if (isLoggable(TAG, INFO)) {
            String msg = String.format(Locale.ENGLISH, format, args);
            Log.i(TAG, msg);
        }
    }

    public void i(String msg, Throwable t) {
        if (isLoggable(TAG, INFO)) {
            Log.i(TAG, msg, t);
        }
    }

    public void w(String msg) {
        if (isLoggable(TAG, WARN)) {
            Log.w(TAG, msg);
        }
    }

    public void w(String format, Object... args) {
        if (isLoggable(TAG, WARN)) {
            String msg = String.format(Locale.ENGLISH, format, args);
            Log.w(TAG, msg);
        }
    }

    /**
     * Puts the Throwable first so a formatted message and an exception can be logged together. The
     * (String, Throwable) overload takes an already-built message.
     */
    public void w(Throwable t, String format, Object... args) {
        if (isLoggable(TAG, WARN)) {
            String msg = String.format(Locale.ENGLISH, format, args);
            Log.w(TAG, msg, t);
        }
    }

    public void w(String msg, Throwable t) {
        if (isLoggable(TAG, WARN)) {
            Log.w(TAG, msg, t);
        }
    }

    public void e(String msg) {
        if (isLoggable(TAG, ERROR)) {
            Log.e(TAG, msg);
        }
    }

    public void e(String format, Object... args) {
        if (isLoggable(TAG, ERROR)) {
            String msg = String.format(Locale.ENGLISH, format, args);
            Log.e(TAG, msg);
        }
    }

    public void e(String msg, Throwable t) {
        if (isLoggable(TAG, ERROR)) {
            Log.e(TAG, msg, t);
        }
    }

    public void e(Throwable t, String format, Object... args) {
        if (isLoggable(TAG, ERROR)) {
            String msg = String.format(Locale.ENGLISH, format, args);
            Log.e(TAG, msg, t);
        }
    }
}
