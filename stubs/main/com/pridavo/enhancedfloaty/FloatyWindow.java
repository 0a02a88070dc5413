// Stand-in for the enhancedfloaty floating-window library, which no registry serves: a small
// working replacement with only the members the app calls.
package com.pridavo.enhancedfloaty;

import android.view.View;
import android.view.WindowManager;

/**
 * A window that FloatyService creates: by default the view of onCreateView added with the params
 * of onCreateWindowLayoutParams.
 */
public abstract class FloatyWindow {
    private WindowManager mWindowManager;
    private View mWindowView;

    public void onCreate(FloatyService service, WindowManager manager) {
        mWindowManager = manager;
        onCreateWindow(service, manager);
    }

    protected void onCreateWindow(FloatyService service, WindowManager manager) {
        mWindowView = onCreateView(service);
        manager.addView(mWindowView, onCreateWindowLayoutParams());
    }

    protected abstract View onCreateView(FloatyService service);

    protected abstract WindowManager.LayoutParams onCreateWindowLayoutParams();

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    public View getWindowView() {
        return mWindowView;
    }

    public void close() {
        if (mWindowView != null && mWindowManager != null) {
            mWindowManager.removeView(mWindowView);
            mWindowView = null;
        }
        FloatyService.removeWindow(this);
    }
}
