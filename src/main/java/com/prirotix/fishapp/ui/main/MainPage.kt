package com.prirotix.fishapp.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.AlertDialog
import androidx.compose.material.DrawerState
import androidx.compose.material.DrawerValue
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalDrawer
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.prirotix.fishapp.Pref
import com.prirotix.fishapp.R
import com.prirotix.fishapp.external.foreground.ForegroundService
import com.prirotix.fishapp.ui.floating.FloatyWindowManger
import com.prirotix.fishapp.ui.main.components.LogButton
import com.prirotix.fishapp.ui.main.components.UpdateDialog
import com.prirotix.fishapp.ui.main.drawer.CheckForUpdateContent
import com.prirotix.fishapp.ui.main.drawer.DrawerViewModel
import com.prirotix.fishapp.ui.main.web.TaskPlatformFragment
import kotlinx.coroutines.launch

@Composable
fun MainPage(
    activity: FragmentActivity,
    webViewFragment: TaskPlatformFragment,
    onDrawerState: (DrawerState) -> Unit,
    viewPager: ViewPager2,
    appUpdateViewModel: AppUpdateViewModel
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    SideEffect { onDrawerState(drawerState) }
    val drawerViewModel = remember { ViewModelProvider(activity)[DrawerViewModel::class.java] }
    var showUpdateDialog by remember { mutableStateOf(false) }
    // The update check runs once when the page starts; the dialog shows only when it finds one.
    LaunchedEffect(Unit) {
        drawerViewModel.checkForUpdate(context) { showUpdateDialog = it.needUpdate }
    }
    val info = drawerViewModel.fishReleaseInfo
    if (showUpdateDialog && info != null) {
        UpdateDialog(
            versionName = info.versionName ?: "",
            description = info.description ?: "",
            size = info.size ?: "",
            forceUpdate = info.forceUpdate == true,
            onConfirm = {
                showUpdateDialog = false
                info.updateUrl?.let { appUpdateViewModel.startDownload(context, it, info.apkName ?: "update.apk") }
            },
            onDismiss = { showUpdateDialog = false }
        )
    }
    ModalDrawer(
        drawerState = drawerState,
        drawerContent = { Drawer(drawerViewModel, appUpdateViewModel) }
    ) {
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                navigationIcon = {
                    IconButton(onClick = { scope.launch { drawerState.open() } }) {
                        Icon(Icons.Filled.Menu, contentDescription = "Drawer")
                    }
                },
                actions = { LogButton() }
            )
        }) { padding ->
            AndroidView(
                modifier = Modifier.padding(padding).fillMaxSize(),
                factory = {
                    viewPager.apply {
                        if (id == View.NO_ID) id = View.generateViewId()
                        adapter = object : FragmentStateAdapter(activity) {
                            override fun getItemCount() = 1
                            override fun createFragment(position: Int): Fragment = webViewFragment
                        }
                    }
                }
            )
        }
    }
}

@Composable
private fun Drawer(model: DrawerViewModel, appUpdateViewModel: AppUpdateViewModel) {
    val context = LocalContext.current
    val showDialog = remember { mutableStateOf(false) }
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.h6)
        TextButton(onClick = { model.checkForUpdate(context) { showDialog.value = true } }) {
            Text(stringResource(R.string.text_check_for_update))
        }
        var floating by remember { mutableStateOf(FloatyWindowManger.isCircularMenuShowing()) }
        SwitchItem(stringResource(R.string.text_floating_window), floating) {
            floating = it
            if (it) FloatyWindowManger.showCircularMenu() else FloatyWindowManger.hideCircularMenu()
        }
        var foreground by remember { mutableStateOf(Pref.isForegroundServiceEnabled()) }
        SwitchItem(stringResource(R.string.text_foreground_service), foreground) {
            foreground = it
            Pref.setForegroundServiceEnabled(it)
            if (it) ForegroundService.start(context) else ForegroundService.stop(context)
        }
    }
    val info = model.fishReleaseInfo
    if (showDialog.value && info != null) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text(info.versionName ?: stringResource(R.string.text_check_for_update)) },
            text = { Text(info.description ?: "") },
            confirmButton = { CheckForUpdateContent(showDialog, model, appUpdateViewModel, context).Content() }
        )
    }
}

@Composable
private fun SwitchItem(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Asks for the storage permissions once, when they are not granted yet.
 */
@Composable
fun rememberExternalStoragePermissionsState(onPermissionsResult: (Boolean) -> Unit): ActivityResultLauncher<Array<String>> {
    val context = LocalContext.current
    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onPermissionsResult(it.values.all { granted -> granted })
    }
    LaunchedEffect(Unit) {
        if (permissions.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }) {
            launcher.launch(permissions)
        }
    }
    return launcher
}
