package com.prirotix.fishapp.ui.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import com.pridavo.enhancedfloaty.WindowBridge;

public class OrientationAwareWindowBridge extends WindowBridge.DefaultImpl {
    private Context mContext;
    private int mOrientation;

    public OrientationAwareWindowBridge(WindowManager.LayoutParams windowLayoutParams, WindowManager windowManager, View listeningView, Context context) {
        super(windowLayoutParams, windowManager, listeningView);
        mContext = context;
        // The orientation at creation is the baseline for isOrientationChanged.
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * Stores the new value, so each change is reported as true only once.
     */
    public boolean isOrientationChanged(int orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
            return true;
        }
        return false;
    }

    @Override
    public int getScreenHeight() {
        // In landscape the base width and height are swapped. A base of 1080 wide by 2340 tall
        // reports height 1080 and width 2340.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return super.getScreenWidth();
        return super.getScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return super.getScreenHeight();
        return super.getScreenWidth();
    }
}
