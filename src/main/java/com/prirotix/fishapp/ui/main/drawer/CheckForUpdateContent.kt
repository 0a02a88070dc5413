/*
 * Draws the update button for a dialog. The button is enabled only when fishReleaseInfo has both
 * an updateUrl and an apkName. A click sets the shared showDialog state to false, then passes the
 * context, URL and file name to AppUpdateViewModel.startDownload. fishReleaseInfo must be non-null
 * whenever Content composes or is clicked.
 */
package com.prirotix.fishapp.ui.main.drawer

import android.content.Context

import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prirotix.fishapp.ui.main.AppUpdateViewModel

// check for update 弹窗的 content
internal class CheckForUpdateContent(
    private val showDialog: MutableState<Boolean>,
    private val model: DrawerViewModel,
    private val appUpdateViewModel: AppUpdateViewModel,
    private val context: Context
) {
    @Composable
    fun Content() {
        val enable =
            model.fishReleaseInfo!!.updateUrl != null &&
                    model.fishReleaseInfo!!.apkName != null

        TextButton(
            onClick = {
                showDialog.value = false
                val updateUrl = model.fishReleaseInfo!!.updateUrl
                val fileName = model.fishReleaseInfo!!.apkName ?: "update.apk"
                if (updateUrl != null) {
                    appUpdateViewModel.startDownload(context, updateUrl, fileName)
                }
            },
            enabled = enable
        ) {
            Text(text = text_update)
        }
    }
}
