/*
 * Sets a view's layout params to match-parent in both directions and returns the view for
 * chaining.
 */
package com.prirotix.fishapp.ui.widget

import android.view.View
import android.view.ViewGroup

fun View.fillMaxSize() : View {
    this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    return this
}
