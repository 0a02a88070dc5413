/*
 * Publishes the app's launcher shortcuts as dynamic shortcuts. createShortcuts resolves each
 * listed entry's label and icon from resources and passes them to createShortcut, which builds a
 * shortcut that opens MainActivity with the entry's action string as an extra.
 */
package com.prirotix.fishapp.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.prirotix.fishapp.R
import com.prirotix.fishapp.ui.main.MainActivity

object ShortcutHelper {

    /**
     * Each subclass pairs an action string, which also serves as the shortcut id, with drawable
     * and string resource ids.
     */
    sealed class AppShortcut(val action: String, val iconRes: Int, val label: Int) {
        object RecordScreen : AppShortcut("VIDEO", R.drawable.ic_screen, R.string.record_screen)
    }

    private val shortcuts = listOf(
        AppShortcut.RecordScreen,
    )

    private fun createShortcut(
        context: Context,
        action: String,
        label: String,
        icon: IconCompat
    ) {
        // A shortcut pushed with an id that already exists replaces that shortcut.
        val shortcutInfo = ShortcutInfoCompat.Builder(context, action)
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(icon)
            .setIntent(
                Intent(context, MainActivity::class.java).apply {
                    // Shortcut intents need an action, so ACTION_VIEW is set here and the
                    // shortcut's own action travels in the extra.
                    this.action = Intent.ACTION_VIEW
                    putExtra(MainActivity.EXTRA_ACTION_KEY, action)
                }
            )
            .build()

        ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfo)
    }

    fun createShortcuts(context: Context) {
        // Shortcuts are only pushed when none exist yet
        val dynamicShortcuts = ShortcutManagerCompat.getDynamicShortcuts(context)
        // Any single existing dynamic shortcut stops all pushes, so an entry added to shortcuts
        // later shows up only where none are present.
        if (dynamicShortcuts.isNotEmpty()) return

        shortcuts.forEach { appShortcut ->
            createShortcut(
                context = context,
                action = appShortcut.action,
                label = context.getString(appShortcut.label),
                icon = IconCompat.createWithResource(context, appShortcut.iconRes)
            )
        }
    }

}
