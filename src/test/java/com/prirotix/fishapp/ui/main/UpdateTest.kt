/*
 * Runs the app's update flow against the fake Servers release: the dialog at startup, the download
 * and install intent, a forced update, and the manual check in the drawer. Each test sets
 * Servers.release before the activity launches, and tear-down puts back a release with no update
 * data, so the next test starts without an offer. Network work runs on other threads, so waitFor
 * sleeps and idles compose in a loop until a condition holds, failing after ten seconds.
 */
package com.prirotix.fishapp.ui.main

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.prirotix.fishapp.Launcher
import com.prirotix.fishapp.R
import com.prirotix.fishapp.Servers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Byte i holds i mod 251, which gives a 50,000 byte payload with varying contents that the
     * installed copy is compared against.
     */
    private val apk = ByteArray(50_000) { (it % 251).toByte() }

    @Before
    fun setUp() = Launcher.device()

    @After
    fun tearDown() {
        // Version code 1, named 1.0, with empty notes, no force and no bytes.
        Servers.release = Servers.Release(1, "1.0", "", false, ByteArray(0))
    }

    /** Lets the network threads run while the main thread idles. */
    private fun waitFor(condition: () -> Boolean) {
        // Checked before each sleep, so a condition that never holds fails the test after ten
        // seconds instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    private fun waitForText(text: String) = waitFor {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startFindsTheUpdateThenDownloadsAndInstallsIt() {
        // Version code 2 above the installed one, with release notes, and not forced, so both the
        // update and cancel buttons show.
        Servers.release = Servers.Release(2, "1.1", "修复了一些问题", false, apk)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("1.1")
            compose.onNodeWithText("修复了一些问题").assertExists()
            compose.onNodeWithText(app.getString(R.string.cancel)).assertExists()
            compose.onNodeWithText(app.getString(R.string.text_update)).performClick()
            // Peeks without consuming, so the install intent is still queued for the line below.
            waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK is shared through the app's own file provider, and reading that URI must
            // return exactly the bytes the server sent.
            assertEquals("com.prirotix.fishapp.fileprovider", install.data!!.authority)
            assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
            // Progress reaches 1 when the download is complete.
            scenario.onActivity { assertEquals(1f, it.appUpdateViewModel.progress) }
        }
    }

    @Test
    fun forcedUpdateCannotBeDismissedAndAFailedDownloadSaysSo() {
        // A forced update hides the cancel button.
        Servers.release = Servers.Release(3, "2.0", "", true, apk)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("2.0")
            compose.onNodeWithText(app.getString(R.string.cancel)).assertDoesNotExist()
            // Replaced after the dialog is shown and before the download, so the download fails,
            // as the toast below checks.
            Servers.release = Servers.Release(3, "2.0.1", "", true, apk)
            compose.onNodeWithText(app.getString(R.string.text_update)).performClick()
            waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(app.getString(R.string.text_download_failed)) == true }
            // After a failed forced download the dialog is no longer shown.
            scenario.onActivity { assertTrue(!it.appUpdateViewModel.showDialog) }
        }
    }

    @Test
    fun drawerCheckOffersTheUpdateButtonOnlyWithAnUpdateUrl() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Drawer").performClick()
            compose.onNodeWithText(app.getString(R.string.text_check_for_update)).performClick()
            // The drawer check shows version 1.0 from the reset release, and the update button
            // stays disabled.
            waitForText("1.0")
            compose.onNodeWithText(app.getString(R.string.text_update)).assertIsNotEnabled()
        }
    }
}
