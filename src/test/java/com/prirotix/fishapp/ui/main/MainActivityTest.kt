package com.prirotix.fishapp.ui.main

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirotix.fishapp.Launcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsFromLauncherIntentAndShowsMainPage() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Launcher.device()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithContentDescription("Drawer").assertExists()
            compose.onNodeWithContentDescription("Hamburger Menu").assertExists()
        }
    }
}
