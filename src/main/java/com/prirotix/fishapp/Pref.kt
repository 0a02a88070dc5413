/*
 * Reads and writes the foreground-service switch in the default shared preferences, defaulting to
 * off. The preferences are fetched through GlobalAppContext on every access, so that context must
 * be set before use. apply saves asynchronously.
 */
package com.prirotix.fishapp

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.pridavo.app.GlobalAppContext

object Pref {
    private const val KEY_FOREGROUND_SERVICE = "key_foreground_service"

    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(GlobalAppContext.get())

    fun isForegroundServiceEnabled(): Boolean = preferences.getBoolean(KEY_FOREGROUND_SERVICE, false)

    fun setForegroundServiceEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_FOREGROUND_SERVICE, enabled).apply()
    }
}
