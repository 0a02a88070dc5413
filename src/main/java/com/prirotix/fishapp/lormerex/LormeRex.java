/*
 * Singleton that owns the app's ScriptRuntime. initInstance must run before getInstance, which
 * otherwise returns null. Calling initInstance again replaces both the instance and its runtime,
 * and building the runtime also resets ScriptRuntime's static context.
 */
package com.prirotix.fishapp.lormerex;

import android.app.Application;

import com.pridavo.lormerex.runtime.ScriptRuntime;

/**
 * The app's script engine. App creates it with its ScriptRuntime at start.
 */
public class LormeRex {
    private static LormeRex sInstance;

    public ScriptRuntime mRuntime;

    private LormeRex(Application application) {
        mRuntime = new ScriptRuntime(application);
    }

    public static void initInstance(Application application) {
        sInstance = new LormeRex(application);
    }

    public static LormeRex getInstance() {
        return sInstance;
    }
}
