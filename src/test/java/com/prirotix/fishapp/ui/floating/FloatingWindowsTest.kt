/*
 * Drives the floating windows through Robolectric by pressing their buttons and checking the
 * windows, intents, events, services and logs that result. Each test starts from a freshly set-up
 * MainActivity with this class subscribed to the EventBus, and tear-down hides both windows before
 * the activity is destroyed, so no window outlives its test. The show helper wraps every open call
 * so the services it starts actually run and the main looper drains before anything is asserted.
 * Views are looked up across all attached window roots rather than in the activity, since floating
 * windows are not part of its view tree.
 */
package com.prirotix.fishapp.ui.floating

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.makeramen.roundedimageview.RoundedImageView
import com.pridavo.enhancedfloaty.WindowBridge
import com.pridavo.lormerex.runtime.exception.ScriptException
import com.prirotix.fishapp.Launcher
import com.prirotix.fishapp.R
import com.prirotix.fishapp.lormerex.LormeRex
import com.prirotix.fishapp.ui.floating.gesture.BounceDragGesture
import com.prirotix.fishapp.ui.main.MainActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FloatingWindowsTest {
    /**
     * Robolectric application context; it is also the target of the started-activity and
     * started-service queues that the tests read.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned in the first test, which destroys the set-up activity and builds a new one, so it
     * cannot be a val.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Collects every circular-menu state change posted while the test is registered; a test that
     * checks it sees only the events of its own run.
     */
    private val events = mutableListOf<CircularMenu.StateChangeEvent>()

    @Subscribe
    fun onStateChange(event: CircularMenu.StateChangeEvent) {
        events.add(event)
    }

    @Before
    fun setUp() {
        // Prepares the simulated device before any activity is built, so the setup below runs
        // against it.
        Launcher.device()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Registered after the activity is set up, so events posted during setup are not recorded.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // Unregisters first so that hiding the windows below cannot add events to a list the next
        // test would read.
        EventBus.getDefault().unregister(this)
        FloatyWindowManger.hideScriptControl()
        FloatyWindowManger.hideCircularMenu()
        main.destroy()
    }

    /**
     * Returns what the open call reported, then runs the services it started and idles the looper,
     * because the window only attaches once both have happened.
     */
    private fun show(showWindow: () -> Boolean): Boolean = showWindow().also {
        Launcher.runStartedServices(app)
        ShadowLooper.idleMainLooper()
    }

    /**
     * first() throws when no attached root holds the id, so a missing window fails the test right
     * here.
     */
    private fun rootView(id: Int): View = Launcher.rootViews().mapNotNull { it.findViewById<View>(id) }.first()

    @Test
    fun scriptControlNeedsMainActivityAndOverlayPermissionAndIsReused() {
        // Without a live MainActivity the panel refuses to open.
        main.pause().stop().destroy()
        assertFalse(show(FloatyWindowManger::showScriptControl))
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With overlays denied, the open call fails and sends the user to the overlay permission
        // screen instead.
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(show(FloatyWindowManger::showScriptControl))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(show(FloatyWindowManger::showScriptControl))
        val panel = FloatyWindowManger.getScriptControl()
        // A second open while the panel is showing reuses the same instance rather than building a
        // new one.
        assertTrue(show(FloatyWindowManger::showScriptControl))
        assertSame(panel, FloatyWindowManger.getScriptControl())
        FloatyWindowManger.toggleScriptControl()
        assertFalse(FloatyWindowManger.isScriptControlShowing())
        FloatyWindowManger.toggleScriptControl()
        // Toggling after a hide creates a fresh panel, so the hidden one is not kept for reuse.
        assertNotSame(panel, FloatyWindowManger.getScriptControl())
    }

    @Test
    fun scriptControlHomeAndClose() {
        show(FloatyWindowManger::showScriptControl)
        rootView(R.id.btn_home).performClick()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // Home must bring MainActivity to the front from outside an activity, which needs both
        // flags together.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, home.flags)
        rootView(R.id.btn_close).performClick()
        assertFalse(FloatyWindowManger.isScriptControlShowing())
        // Closing posts exactly one state change, from 0 to -1; showing the panel posted none.
        assertEquals(listOf(-1 to 0), events.map { it.currentState to it.previousState })
        // The window is removed asynchronously, so the looper must drain before its views are gone
        // from the roots.
        ShadowLooper.idleMainLooper()
        assertTrue(Launcher.rootViews().none { it.findViewById<View>(R.id.btn_close) != null })
    }

    @Test
    fun recordAsksConsentThenRecordsUntilStopped() {
        show(FloatyWindowManger::showScriptControl)
        rootView(R.id.btn_record).performClick()
        // Without the notification permission, recording only shows a toast and asks for nothing.
        assertEquals(app.getString(R.string.no_sufficient_permissions), ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rootView(R.id.btn_record).performClick()
        val consent = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_MEDIA_PROJECTION, consent.requestCode)
        // Answering the projection request with RESULT_OK is what starts the recorder service,
        // which runStartedServices then runs.
        shadowOf(main.get()).receiveResult(consent.intent, Activity.RESULT_OK, Launcher.projectionConsent())
        Launcher.runStartedServices(app)
        val service = Launcher.runningServices.getValue(ScreenRecorderService::class.java.name).get()
        // Reads the service's private mediaRecorder field by reflection, so renaming that field
        // breaks this test.
        val recorder = shadowOf(service.javaClass.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(service) as MediaRecorder)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        // The file goes into a fish folder and is named record_ followed by digits, with an .mp4
        // extension.
        assertTrue(recorder.outputPath.matches(Regex(".*/fish/record_\\d+\\.mp4")))
        // This checks the root of the window holding the record button, not the button itself, so
        // the whole record window hides while recording runs.
        assertEquals(View.GONE, rootView(R.id.btn_record).rootView.visibility)
        assertEquals(View.VISIBLE, rootView(R.id.btn_stop).visibility)
        rootView(R.id.btn_stop).performClick()
        Launcher.runStartedServices(app)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertEquals(View.VISIBLE, rootView(R.id.btn_record).rootView.visibility)
        assertEquals(View.GONE, rootView(R.id.btn_stop).visibility)
    }

    @Test
    fun keepToEdgeSnapsToTheNearerSide() {
        // The view is laid out 100 by 100 by hand, because the snapping below uses its width.
        val view = View(app).apply { layout(0, 0, 100, 100) }
        val params = WindowManager.LayoutParams()
        val manager = app.getSystemService(WindowManager::class.java)
        manager.addView(view, params)
        val bridge = WindowBridge.DefaultImpl(params, manager, view)
        val gesture = BounceDragGesture(bridge, view)
        // A ratio of 0.25 on a 100 wide view leaves 25 pixels beyond the screen edge.
        gesture.setKeepToSideHiddenWidthRadio(0.25f)
        bridge.updatePosition(100, 50)
        gesture.keepToEdge()
        // At x 100 the view is nearer the left edge, so it snaps to 0 minus 25, which is -25; y
        // stays at 50.
        assertEquals(-25 to 50, bridge.x to bridge.y)
        // Here the view's centre sits 130 from the right edge, so it snaps right to screenWidth
        // minus 100 plus 25, which is screenWidth minus 75.
        bridge.updatePosition(bridge.screenWidth - 180, 50)
        gesture.keepToEdge()
        assertEquals(bridge.screenWidth - 75, bridge.x)
    }

    @Test
    fun screenCaptureTapTakesAScreenshotOnlyWithARuntime() {
        assertTrue(show(FloatyWindowManger::showScreenCapture))
        val icon = Launcher.rootViews().firstNotNullOf { it.findViewById<RoundedImageView>(R.id.icon) }
        icon.performClick()
        val start = System.currentTimeMillis()
        // The capture reports its result on another thread, so the log is polled every 20 ms for
        // up to five seconds until a ScriptException shows up.
        while (ShadowLog.getLogsForTag("ScreenCapture").none { it.throwable is ScriptException } && System.currentTimeMillis() - start < 5000) Thread.sleep(20)
        assertEquals("Shizuku服务状态异常", ShadowLog.getLogsForTag("ScreenCapture").last().throwable.message)
        // With no runtime, a tap logs the fixed message checked below.
        LormeRex.getInstance().mRuntime = null
        icon.performClick()
        assertTrue(ShadowLog.getLogsForTag("ScreenCapture").any { it.msg == "无法获取ScriptRuntime实例" })
    }

    @Test
    fun circularMenuOpensTheOtherWindowsAndSavesItsPosition() {
        show(FloatyWindowManger::showCircularMenu)
        assertTrue(FloatyWindowManger.isCircularMenuShowing())
        // The button is found by its visible text, because the circular menu's items are matched
        // by label here rather than by id.
        val button = rootViewWithText(app.getString(R.string.text_menu))
        button.performClick()
        rootViewWithText(app.getString(R.string.text_script_control)).performClick()
        Launcher.runStartedServices(app)
        assertTrue(FloatyWindowManger.isScriptControlShowing())
        button.performClick()
        rootViewWithText(app.getString(R.string.text_close)).performClick()
        assertFalse(FloatyWindowManger.isCircularMenuShowing())
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // Closing the menu stores its window position in the default shared preferences, under the
        // window class name followed by .position.y.
        assertTrue(preferences.contains(CircularMenuWindow::class.java.name + ".position.y"))
    }

    /**
     * Searches every attached root and returns the first match that is shown, which skips
     * collapsed menu items that carry the same text; it throws when none is shown.
     */
    private fun rootViewWithText(text: String): View = Launcher.rootViews().firstNotNullOf { root ->
        val found = ArrayList<View>()
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.firstOrNull { it.isShown }
    }
}
