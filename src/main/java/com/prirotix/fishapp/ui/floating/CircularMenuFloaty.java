package com.prirotix.fishapp.ui.floating;

import android.view.View;

import com.pridavo.enhancedfloaty.FloatyService;

/**
 * Supplies the menu items and the action view shown by a circular menu window.
 */
public interface CircularMenuFloaty {
    CircularActionMenu inflateMenuItems(FloatyService service, CircularMenuWindow window);

    View inflateActionView(FloatyService service, CircularMenuWindow window);
}
