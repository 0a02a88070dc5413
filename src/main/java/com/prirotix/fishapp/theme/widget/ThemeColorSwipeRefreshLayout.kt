/*
 * Colours the refresh spinner with the theme's colorPrimary, looked up once in each constructor.
 * resolveAttribute with resolveRefs set to true follows references, so value.data holds the colour
 * itself. When the theme lacks the attribute, the default colours stay.
 */
package com.prirotix.fishapp.theme.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A SwipeRefreshLayout whose spinner takes the theme's primary colour.
 */
open class ThemeColorSwipeRefreshLayout : SwipeRefreshLayout {

    constructor(context: Context) : super(context) {
        applyThemeColor()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyThemeColor()
    }

    private fun applyThemeColor() {
        val value = TypedValue()
        if (context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)) {
            setColorSchemeColors(value.data)
        }
    }
}
