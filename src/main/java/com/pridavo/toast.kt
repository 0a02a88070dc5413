/*
 * Top-level helpers that show a short toast from either a string resource or plain text, using the
 * given context.
 */
package com.pridavo

import android.content.Context
import android.widget.Toast

fun toast(context: Context, resId: Int) {
    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
}

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
