/*
 * Reads the screen height in pixels from the system resources, so no app context is needed.
 */
package com.pridavo.util;

import android.content.res.Resources;

public class ScreenMetrics {

    public static int getDeviceScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
