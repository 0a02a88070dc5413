// Stand-in for the enhancedfloaty floating-window library, which no registry serves: a small
// working replacement with only the members the app calls.
package com.pridavo.enhancedfloaty;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * Moves a floating view through its window's layout params.
 */
public interface WindowBridge {
    int getX();

    int getY();

    void updatePosition(int x, int y);

    int getScreenWidth();

    int getScreenHeight();

    class DefaultImpl implements WindowBridge {
        private final WindowManager.LayoutParams mWindowLayoutParams;
        private final WindowManager mWindowManager;
        private final View mView;

        public DefaultImpl(WindowManager.LayoutParams windowLayoutParams, WindowManager windowManager, View view) {
            mWindowLayoutParams = windowLayoutParams;
            mWindowManager = windowManager;
            mView = view;
        }

        @Override
        public int getX() {
            return mWindowLayoutParams.x;
        }

        @Override
        public int getY() {
            return mWindowLayoutParams.y;
        }

        @Override
        public void updatePosition(int x, int y) {
            mWindowLayoutParams.x = x;
            mWindowLayoutParams.y = y;
            mWindowManager.updateViewLayout(mView, mWindowLayoutParams);
        }

        /**
         * The device's natural (portrait) width, whatever the orientation.
         */
        @Override
        public int getScreenWidth() {
            DisplayMetrics metrics = mView.getContext().getResources().getDisplayMetrics();
            return Math.min(metrics.widthPixels, metrics.heightPixels);
        }

        @Override
        public int getScreenHeight() {
            DisplayMetrics metrics = mView.getContext().getResources().getDisplayMetrics();
            return Math.max(metrics.widthPixels, metrics.heightPixels);
        }
    }
}
