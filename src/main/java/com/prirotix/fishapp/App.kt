/*
 * The Application entry point. On start it stores itself in app, then sets GlobalAppContext before
 * creating the script engine and shortcuts, so code run later in onCreate can already use the
 * global context.
 */
package com.prirotix.fishapp

import android.app.Application
import com.pridavo.app.GlobalAppContext
import com.prirotix.fishapp.lormerex.LormeRex
import com.prirotix.fishapp.utils.ShortcutHelper

class App : Application() {

    companion object {
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        GlobalAppContext.set(this)
        LormeRex.initInstance(this)
        ShortcutHelper.createShortcuts(this)
    }
}
