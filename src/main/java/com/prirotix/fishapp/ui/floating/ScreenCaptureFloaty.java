package com.prirotix.fishapp.ui.floating;

import android.view.View;

import com.pridavo.enhancedfloaty.FloatyService;

/**
 * Supplies the view shown inside a screen capture window.
 */
public interface ScreenCaptureFloaty {
    View inflateCaptureView(FloatyService service, ScreenCaptureWindow window);
}
