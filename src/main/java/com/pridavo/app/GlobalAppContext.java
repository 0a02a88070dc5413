/*
 * Keeps the application context and a main-thread Handler in static fields, so code with no
 * Context at hand can reach resources and show toasts. set must run before get, either toast or
 * anything else that uses them, because until then both fields are null. toast shows the message
 * at once when called on the main thread and otherwise posts it to the main looper.
 */
package com.pridavo.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The application context for code that has none at hand. App sets it first thing.
 */
public class GlobalAppContext {
    private static Context sApplicationContext;
    private static Handler sHandler;

    public static void set(Application application) {
        sApplicationContext = application.getApplicationContext();
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static Context get() {
        return sApplicationContext;
    }

    /**
     * Shows at once on the main thread, otherwise posts there.
     */
    public static void toast(String message) {
        Runnable show = () -> Toast.makeText(get(), message, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            sHandler.post(show);
        }
    }

    public static void toast(int resId) {
        toast(get().getString(resId));
    }
}
