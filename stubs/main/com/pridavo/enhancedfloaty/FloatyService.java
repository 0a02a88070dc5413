// Stand-in for the enhancedfloaty floating-window library, which no registry serves: a small
// working replacement with only the members the app calls.
package com.pridavo.enhancedfloaty;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the floating windows and creates each one with its WindowManager once the service runs.
 */
public class FloatyService extends Service {
    private static final List<FloatyWindow> sWindows = new ArrayList<>();
    private static FloatyService sInstance;

    private WindowManager mWindowManager;

    public static void addWindow(FloatyWindow window) {
        sWindows.add(window);
        if (sInstance != null) {
            window.onCreate(sInstance, sInstance.mWindowManager);
        }
    }

    public static void removeWindow(FloatyWindow window) {
        sWindows.remove(window);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        for (FloatyWindow window : new ArrayList<>(sWindows)) {
            window.onCreate(this, mWindowManager);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (FloatyWindow window : new ArrayList<>(sWindows)) {
            window.close();
        }
        sInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
