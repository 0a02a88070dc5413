/*
 * Launches MainActivity through ActivityScenario and checks the main page, back handling,
 * permission prompts, the app picker sheet, the log screen, the drawer switches and the shortcut
 * launch. Compose content is reached through an empty compose rule, which attaches to whatever
 * activity the scenario starts. The launch helper builds the package's own launch intent, can add
 * the action extra, and waits for compose to go idle before returning. The get helper pulls a
 * value off the main thread through onActivity. Each test closes its scenario with use, so the
 * activity is destroyed before the next test starts.
 */
package com.prirotix.fishapp.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pridavo.app.GlobalAppContext
import com.prirotix.fishapp.Launcher
import com.prirotix.fishapp.Pref
import com.prirotix.fishapp.R
import com.prirotix.fishapp.external.foreground.ForegroundService
import com.prirotix.fishapp.lormerex.LormeRex
import com.prirotix.fishapp.ui.floating.FloatyWindowManger
import com.prirotix.fishapp.ui.main.components.AppInfo
import com.prirotix.fishapp.ui.widget.SwipeRefreshWebView
import com.prirotix.fishapp.utils.ShortcutHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lormerex.lormerex.core.network.FishNetService
import org.lormerex.lormerex.ui.log.LogActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule starts no activity of its own; each test launches one through
     * ActivityScenario, and the rule finds its compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // Runs before every launch, so each test starts against the same prepared device.
        Launcher.device()
    }

    /**
     * Uses the same intent a launcher would fire, so startup takes the same path as a real cold
     * start.
     */
    private fun launch(action: String? = null): ActivityScenario<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        action?.let { intent.putExtra(MainActivity.EXTRA_ACTION_KEY, it) }
        // Waits for compose to go idle before returning, so the first frame is drawn when the test
        // begins.
        return ActivityScenario.launch<MainActivity>(intent).also { compose.waitForIdle() }
    }

    /**
     * onActivity runs the block on the main thread before it returns, so result is set when it is
     * read; the block must not return null, or the !! throws.
     */
    private fun <T> ActivityScenario<MainActivity>.get(block: (MainActivity) -> T): T {
        var result: T? = null
        onActivity { result = block(it) }
        return result!!
    }

    @Test
    fun startShowsMainPageAndSetsUpTheApp() {
        launch().use { scenario ->
            compose.onNodeWithContentDescription("Drawer").assertExists()
            compose.onNodeWithContentDescription("Hamburger Menu").assertExists()
            assertSame(app, GlobalAppContext.get())
            assertNotNull(LormeRex.getInstance().mRuntime)
            // Creating the shortcuts should leave only the VIDEO shortcut registered as dynamic.
            ShortcutHelper.createShortcuts(app)
            assertEquals(listOf("VIDEO"), ShortcutManagerCompat.getDynamicShortcuts(app).map { it.id })
            // The web view fragment's root view is the SwipeRefreshWebView that wraps the actual
            // web view.
            val page = scenario.get { it.webViewFragment.view } as SwipeRefreshWebView
            assertEquals(FishNetService.serverUrl, shadowOf(page.webView).lastLoadedUrl)
            // Three history entries let the web view go back, so the back key below is handled as
            // navigation.
            listOf("", "1", "2").forEach { shadowOf(page.webView).pushEntryToHistory(FishNetService.serverUrl + it) }
            scenario.onActivity {
                // Back is sent as a down and up pair, the form a real key press takes.
                page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            // One back press goes back exactly once, and the activity stays open.
            assertEquals(1, shadowOf(page.webView).goBackInvocations)
            // With the foreground-service preference off, the first launch stops that service.
            assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
        // With the preference switched on, the next launch starts the service instead.
        Pref.setForegroundServiceEnabled(true)
        launch().use {
            assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun backClosesTheDrawerThenAsksAgainThenFinishes() {
        launch().use { scenario ->
            ShadowToast.reset()
            compose.onNodeWithContentDescription("Drawer").performClick()
            compose.waitForIdle()
            assertTrue(scenario.get { it.drawerState!!.isOpen })
            // The first back closes the open drawer and shows no toast.
            scenario.onActivity { it.onBackPressed() }
            compose.waitForIdle()
            assertTrue(scenario.get { it.drawerState!!.isClosed })
            assertEquals(0, ShadowToast.shownToastCount())
            // The second back only shows a press-again toast; the activity finishes on the third.
            scenario.onActivity { it.onBackPressed() }
            assertEquals(app.getString(R.string.text_press_again_to_exit), ShadowToast.getTextOfLatestToast())
            assertFalse(scenario.get { it.isFinishing })
            assertTrue(scenario.get { it.onBackPressed(); it.isFinishing })
        }
    }

    @Test
    fun notificationPromptAsksForThePermissionElseOpensSettings() {
        // Notifications turned off make the prompt dialog appear at launch.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        launch().use { scenario ->
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // While the permission is missing, the positive button asks for POST_NOTIFICATIONS.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val requested = scenario.get { shadowOf(it).lastRequestedPermission }
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), requested.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Once the permission is granted, the same button opens this app's notification
            // settings instead.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val settings = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
            assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }

    @Test
    fun allFilesPromptOpensItsSettingsOrToasts() {
        // An errored all-files app op counts as no storage access, which makes the prompt dialog
        // appear.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED
        )
        launch().use { scenario ->
            val noAccess = app.getString(R.string.text_no_file_rw_permission)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // Declining only toasts that file access is missing.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(noAccess, ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
            // Accepting opens the all-files access screen for this package, using a package: URI.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val request = scenario.get { shadowOf(it).nextStartedActivityForResult }
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
            assertEquals("package:" + app.packageName, request.intent.dataString)
            // A cancelled result shows the same no-access toast.
            scenario.onActivity { shadowOf(it).receiveResult(request.intent, Activity.RESULT_CANCELED, null) }
            assertEquals(noAccess, ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val again = scenario.get { shadowOf(it).nextStartedActivityForResult }
            // RESULT_OK still shows the toast, because the app op is still errored, so the result
            // code alone decides nothing.
            scenario.onActivity { shadowOf(it).receiveResult(again.intent, Activity.RESULT_OK, null) }
            assertEquals(noAccess, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun appSelectSheetSelectsOrCancels() {
        // Both entries share one drawable; only the labels and package names are used here.
        val icon = ColorDrawable(Color.RED)
        val apps = listOf(AppInfo("com.example.a", "App A", icon), AppInfo("com.example.b", "App B", icon))
        var selected: String? = null
        var cancelled = false
        launch().use { scenario ->
            scenario.onActivity { it.showAppSelect(apps, { selected = it }, { cancelled = true }) }
            // Picking an entry passes its package name to the select callback and closes the
            // sheet.
            compose.onNodeWithText("App B").performClick()
            assertEquals("com.example.b", selected)
            compose.onNodeWithText("App A").assertDoesNotExist()
            scenario.onActivity { it.showAppSelect(apps, { selected = it }, { cancelled = true }) }
            // Cancel calls the cancel callback and closes the sheet as well.
            compose.onNodeWithText(app.getString(R.string.cancel)).performClick()
            assertTrue(cancelled)
            compose.onNodeWithText("App A").assertDoesNotExist()
        }
    }

    @Test
    fun logButtonOpensTheLogOfThisApp() {
        launch().use {
            // The hamburger menu opens LogActivity rather than a menu.
            compose.onNodeWithContentDescription("Hamburger Menu").performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(LogActivity::class.java.name, started.component!!.className)
            // Written after the log screen's intent is captured, so the screen must read logs live
            // to show it.
            Log.i("LogTest", "a line of this app")
            ActivityScenario.launch<LogActivity>(started).use {
                // The log loads in the background; waits up to five seconds for a line containing
                // Pid.
                compose.waitUntil(5000) { compose.onAllNodesWithText("Pid", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // Scrolls the list until it reaches the line in tag-prefixed form.
                compose.onNode(hasScrollAction()).performScrollToNode(hasText("I/LogTest: a line of this app"))
            }
        }
    }

    @Test
    fun drawerSwitchesDriveTheForegroundServiceAndTheCircularMenu() {
        launch().use {
            compose.onNodeWithContentDescription("Drawer").performClick()
            // Turning the switch on saves the preference and starts the service.
            compose.onNodeWithText(app.getString(R.string.text_foreground_service)).performClick()
            assertTrue(Pref.isForegroundServiceEnabled())
            assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            compose.onNodeWithText(app.getString(R.string.text_foreground_service)).performClick()
            assertFalse(Pref.isForegroundServiceEnabled())
            // Drains the stopped queue until it returns null; one stop comes from launching with
            // the switch off, the other from turning it off.
            val stopped = generateSequence { shadowOf(app).nextStoppedService }.toList()
            assertEquals(2, stopped.count { it.component!!.className == ForegroundService::class.java.name })
            // The floating window switch shows and hides the circular menu directly.
            compose.onNodeWithText(app.getString(R.string.text_floating_window)).performClick()
            assertTrue(FloatyWindowManger.isCircularMenuShowing())
            compose.onNodeWithText(app.getString(R.string.text_floating_window)).performClick()
            assertFalse(FloatyWindowManger.isCircularMenuShowing())
        }
    }

    @Test
    fun videoShortcutLaunchShowsTheScriptControlPanelOnce() {
        // Launches with the screen-record shortcut's action placed in the action extra.
        launch(ShortcutHelper.AppShortcut.RecordScreen.action).use { scenario ->
            Launcher.runStartedServices(app)
            ShadowLooper.idleMainLooper()
            assertTrue(FloatyWindowManger.isScriptControlShowing())
            // Its home label must actually be on screen, not only the panel reported as showing.
            assertTrue(Launcher.screenText().contains(app.getString(R.string.text_home)))
            // Once handled, the action extra must be gone or empty, so reading it again finds no
            // action.
            assertNull(scenario.get { it.intent.getStringExtra(MainActivity.EXTRA_ACTION_KEY) ?: "" }.ifEmpty { null })
            // Hidden here because this class has no tear-down to remove it.
            FloatyWindowManger.hideScriptControl()
        }
    }
}
