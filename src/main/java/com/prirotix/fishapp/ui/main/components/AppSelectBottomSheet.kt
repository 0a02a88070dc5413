/*
 * Presents an app chooser as a dialog styled like a bottom sheet: a surface with rounded top
 * corners, pinned to the bottom. The app list and both callbacks are handed unchanged to
 * AppSelectBottomSheetContent, which renders the rows.
 */
package com.prirotix.fishapp.ui.main.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun AppSelectBottomSheet(appList: List<AppInfo>, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // Screen width in dp from the current configuration, so the sheet's width follows the screen.
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp

    Dialog(onDismissRequest = onDismiss) {
        // Filling the dialog area, then wrapping content aligned to BottomCenter, lets the surface
        // keep its own size while sitting at the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .wrapContentSize(Alignment.BottomCenter)
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .width(screenWidth),
                shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
                color = MaterialTheme.colors.surface,
                elevation = 16.dp
            ) {
                // Arguments go in a different order than this function's parameters, with
                // onDismiss first.
                AppSelectBottomSheetContent(onDismiss, appList, onSelect)
            }
        }
    }
}
