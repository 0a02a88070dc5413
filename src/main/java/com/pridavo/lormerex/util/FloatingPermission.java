/*
 * Checks whether the app may draw overlays and, when it may not, opens the system overlay settings
 * page for this package. The caller gets false at once and must check again later, because the
 * grant happens outside the app.
 */
package com.pridavo.lormerex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The overlay permission that floating windows need.
 */
public class FloatingPermission {

    /**
     * True when overlays may be drawn. Otherwise the settings page is opened and false returned.
     */
    public static boolean ensurePermissionGranted(Context context) {
        if (Settings.canDrawOverlays(context)) {
            return true;
        }
        manageDrawOverlays(context);
        return false;
    }

    public static void manageDrawOverlays(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets the settings page start from a context that is not an activity, such as
        // the application or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
