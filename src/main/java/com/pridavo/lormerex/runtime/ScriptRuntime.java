/*
 * Keeps the application context of the most recently built ScriptRuntime in a static field.
 * getApplicationContext returns null until one is constructed, and each new runtime replaces the
 * context of the one before.
 */
package com.pridavo.lormerex.runtime;

import android.content.Context;

/**
 * The runtime that scripts run in. It holds the application context for the code they call.
 */
public class ScriptRuntime {
    private static Context sApplicationContext;

    public ScriptRuntime(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
