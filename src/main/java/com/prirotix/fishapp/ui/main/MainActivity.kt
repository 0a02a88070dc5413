/*
 * Hosts the app's Compose main screen and handles the setup around it. On creation it starts or
 * stops the foreground service according to a preference and builds the Shizuku automator on the
 * application context. It then composes the UI, registers the all-files-access result handler and
 * checks whether notifications are enabled. The composition hands its coroutine scope, drawer
 * state and a sheet-visibility setter back into activity fields, so onBackPressed and
 * showAppSelect act on the UI through them. The companion keeps the resumed instance for callers
 * outside the activity.
 */
package com.prirotix.fishapp.ui.main

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material.DrawerState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.prirotix.fishapp.Pref
import com.prirotix.fishapp.R
import com.prirotix.fishapp.external.foreground.ForegroundService
import com.prirotix.fishapp.ui.floating.FloatyWindowManger
import com.prirotix.fishapp.ui.main.components.AppInfo
import com.prirotix.fishapp.ui.main.components.AppSelectBottomSheet
import com.prirotix.fishapp.ui.main.web.TaskPlatformFragment
import com.prirotix.fishapp.utils.Logger
import com.prirotix.fishapp.utils.ShortcutHelper
import com.pridavo.lormerex.core.shizuku.ShizukuAutomator
import com.pridavo.lormerex.core.shizuku.ShizukuBridge
import com.pridavo.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lormerex.lormerex.ui.compose.theme.AutoXJsTheme

class MainActivity : FragmentActivity() {

    private val LOGGER = Logger("MainActivity")

    companion object {
        // Set in onResume and cleared in onDestroy only while it still points at this object, so
        // an older instance being destroyed cannot wipe a newer one's reference.
        private var currentInstance: MainActivity? = null

        @JvmStatic
        fun getCurrentInstance() = currentInstance

        // Intent extra key that onResume compares against the record-screen shortcut action.
        const val EXTRA_ACTION_KEY = "action"

        @JvmStatic
        fun getIntent(context: Context): Intent = Intent(context, MainActivity::class.java)

        // onActivityResult forwards results carrying this request code to the script control
        // panel.
        const val REQUEST_MEDIA_PROJECTION = 1001
    }


    /**
     * Created lazily once per activity instance and handed to MainPage.
     */
    internal val webViewFragment by lazy {
        TaskPlatformFragment()
    }
    internal val viewPager: ViewPager2 by lazy {
        ViewPager2(this)
    }

    /**
     * Time in milliseconds of the back press that last showed the exit hint; starting at 0 makes
     * the first press always show the hint.
     */
    private var lastBackPressedTime = 0L

    /**
     * Nullable because it is assigned only in onCreate; requestManagePermission launches through a
     * safe call, so nothing opens while it is null.
     */
    private var storagePermissionResult: ActivityResultLauncher<Intent>? = null
    private lateinit var launcher: ActivityResultLauncher<Intent>

    internal val appUpdateViewModel: AppUpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 禁用自动适配
        WindowCompat.setDecorFitsSystemWindows(window, false)

        LOGGER.i("Pid: ${Process.myPid()}")
        // The service is stopped explicitly when the preference is off, so it does not stay
        // running after the setting is turned off.
        if (Pref.isForegroundServiceEnabled()) {
            ForegroundService.start(this)
        } else {
            ForegroundService.stop(this)
        }
        // Uses the application context rather than the activity, so the bridge does not hold on to
        // this activity.
        ShizukuAutomator.createInstance(ShizukuBridge.createInstance(applicationContext, true))
        setContent {
            // Captured from the composition so onBackPressed can run the suspending drawer close;
            // it stays null until the first composition.
            scope = rememberCoroutineScope()
            val appSelectSheetVisible = remember { mutableStateOf(false) }
            // Gives showAppSelect a way to flip this composition-owned state from outside.
            showAppSelectSheet = {
                appSelectSheetVisible.value = it
            }
            // Both paths clear the flag before invoking the callback, so a callback that calls
            // showAppSelect again reopens the sheet.
            if (appSelectSheetVisible.value) {
                AppSelectBottomSheet(
                    appSelectList,
                    onSelect = {
                        appSelectSheetVisible.value = false
                        appSelectCallback?.invoke(it)
                    },
                    onDismiss = {
                        // 处理手动关闭
                        appSelectSheetVisible.value = false
                        appSelectCancelCallback?.invoke()
                    }
                )
            }
            AutoXJsTheme {
                Surface(color = MaterialTheme.colors.background) {
                    // The permission result is ignored here; the access check below drives the
                    // prompt instead.
                    rememberExternalStoragePermissionsState(onPermissionsResult = {
                    })

                    // Keyed on Unit, so the check runs once when this part of the composition
                    // first appears, not on every recomposition.
                    LaunchedEffect(Unit) {
                        if (!Environment.isExternalStorageManager()) {
                            requestManagePermission()
                        }
                    }
                    if (appUpdateViewModel.showDialog) {
                        DownloadProgressDialog(appUpdateViewModel.progress, appUpdateViewModel.message)
                    }
                    MainPage(
                        this,
                        webViewFragment,
                        onDrawerState = {
                            drawerState = it
                        },
                        viewPager,
                        appUpdateViewModel
                    )
                }
            }
        }

        // Registered during onCreate because result launchers must be registered before the
        // activity reaches the started state.
        storagePermissionResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // Warns when the user comes back from settings and access is still missing,
                // whatever result code the settings page gives.
                if (!Environment.isExternalStorageManager()) {
                    toast(
                        this,
                        R.string.text_no_file_rw_permission
                    )
                }
            }

        checkNoticePermission()
    }

    private fun checkNoticePermission() {
        // The dialog appears only when notifications are off. On API 33 and above, OK asks for the
        // runtime permission if it is missing; otherwise it opens the app's notification settings.
        if (!NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()) {
            AlertDialog.Builder(this)
                .setTitle("需要通知权限")
                .setMessage("高版本系统需要通知权限Toast才能正常显示")
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10086)

                    } else {
                        openNoticeSet()
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->

                }
                .create()
                .show()
        } else {
            Log.i("Notice", "normal")
        }
    }

    private fun openNoticeSet() {
        try {
            val localIntent = Intent()
            // Starts the settings screen in its own task.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            localIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            startActivity(localIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            // If no activity can handle the intent, the user is told to enable notifications by
            // hand.
            toast(this, "跳转失败请手动为应用打开通知权限")
        }
    }

    /**
     * Called when the app lacks all-files access. OK sends the user to the settings page through
     * storagePermissionResult, whose callback warns if access is still missing; Cancel only shows
     * the same warning.
     */
    internal fun requestManagePermission() {
        AlertDialog.Builder(this)
            .setTitle("需要管理所有文件权限")
            .setMessage("由于权限变更，Android 11以上版本需要管理所有文件权限才能正常使用")
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                val intent =
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                        // The package URI opens the access page for this app instead of the list
                        // of all apps.
                        data = Uri.parse("package:$packageName")
                    }
                storagePermissionResult?.launch(intent)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                toast(
                    this,
                    R.string.text_no_file_rw_permission
                )
            }
            .create()
            .show()
    }

    override fun onResume() {
        super.onResume()
        currentInstance = this
        // A launch from the record-screen shortcut opens the script control panel once.
        if (intent.getStringExtra(EXTRA_ACTION_KEY) == ShortcutHelper.AppShortcut.RecordScreen.action) {
            // Removing the extra stops later resumes of the same intent from opening the panel
            // again.
            intent.removeExtra(EXTRA_ACTION_KEY)
            FloatyWindowManger.showScriptControl()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The screen-recording consent goes to the script control panel's recorder.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // If no script control panel exists, the recording result is dropped.
            FloatyWindowManger.getScriptControl()?.onScreenRecordingResult(resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (currentInstance === this) currentInstance = null
    }

    override fun onBackPressed() {
        // An open drawer takes the back press first; close is a suspend call, hence the coroutine,
        // and the early return skips the exit logic.
        if (drawerState?.isOpen == true) {
            scope?.launch {
                drawerState?.close()
            }
            return
        }
        back()
    }

    private fun back() {
        val now = System.currentTimeMillis()
        // Example: a press at 10000 ms shows the hint and stores 10000; a press at 11500 gives
        // 1500, not above 2000, so the activity exits; a press at 12500 would give 2500 and show
        // the hint again.
        if (now - lastBackPressedTime > 2000) {
            lastBackPressedTime = now
            Toast.makeText(
                this,
                getString(R.string.text_press_again_to_exit),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * These fields are filled in by the composition in onCreate and stay null until it first runs.
     */
    private var scope: CoroutineScope? = null
    internal var drawerState: DrawerState? = null
    private var showAppSelectSheet: ((Boolean) -> Unit)? = null
    /**
     * Starts empty; showAppSelect replaces it before the sheet is shown.
     */
    private var appSelectList: List<AppInfo> = listOf()
    private var appSelectCallback: ((String) -> Unit)? = null
    private var appSelectCancelCallback: (() -> Unit)? = null

    /**
     * Stores the list and callbacks, then shows the sheet. Each call replaces the previous
     * callbacks. If it runs before the first composition, the setter is still null, so no sheet
     * appears even though the values are kept.
     */
    fun showAppSelect(
        appList: List<AppInfo>,
        onSelected: (packageName: String) -> Unit,
        onCancel: (() -> Unit)? = null
    ) {
        appSelectList = appList
        appSelectCallback = onSelected
        appSelectCancelCallback = onCancel
        showAppSelectSheet?.invoke(true)
    }
}
