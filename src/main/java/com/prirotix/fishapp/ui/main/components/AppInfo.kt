/*
 * Holds a package name, display name and icon for one app.
 */
package com.prirotix.fishapp.ui.main.components

import android.graphics.drawable.Drawable

data class AppInfo(
    val packageName: String,
    val appName: String,
    val icon: Drawable
)
