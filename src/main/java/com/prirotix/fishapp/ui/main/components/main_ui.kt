/*
 * Declares two Compose UI pieces. UpdateDialog places UpdateDialogContent inside a rounded,
 * elevated Surface in a Compose Dialog and ignores dismissal when an update is forced. LogButton
 * is an icon button that opens LogActivity with the current context.
 */
package com.prirotix.fishapp.ui.main.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.lormerex.lormerex.ui.log.LogActivity

/*******************************update dialog******************************** */
/**
 * 提供了一个自定义的版本更新对话框组件。
 * 根据 [forceUpdate] 的值，可以控制对话框是否可以通过点击外部或返回按钮进行关闭。
 *
 * @param versionName 新版本的名称，例如 "v2.3.1"。
 * @param description 新版本的描述或更新日志。
 * @param size 新版本安装包的大小文本，例如 "12.3 MB"。
 * @param forceUpdate 是否强制更新。如果为 true，则该对话框不可关闭。如果为 false，则可以关闭。
 * @param onConfirm 当用户确认更新时触发的回调函数。
 * @param onDismiss 当对话框关闭时触发的回调函数。如果 [forceUpdate] 为 true，则该对话框不可关闭。
 */
@Composable
fun UpdateDialog(
    versionName: String,
    description: String,
    size: String,
    forceUpdate: Boolean,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)? = null
) {
    // Back presses and outside taps arrive here. They are dropped when forceUpdate is true or no
    // onDismiss was given, so the dialog stays up until the caller stops composing it.
    Dialog(
        onDismissRequest = { if (!forceUpdate && onDismiss != null) onDismiss() },
    ) {

         Surface(shape = RoundedCornerShape(18.dp),color = MaterialTheme.colors.surface, elevation = 8.dp) {
            // Both forceUpdate and the possibly null onDismiss are handed through unchanged, so
            // the content receives the same dismissal inputs as the dialog.
            UpdateDialogContent(
                versionName = versionName,
                description = description,
                size = size,
                forceUpdate = forceUpdate,
                onConfirm = onConfirm,
                onDismiss = onDismiss
            )
        }
    }
}
/*******************************log button******************************** */
@Composable
fun LogButton() {
    // LocalContext.current can only be read in composable scope, so it is captured here for the
    // click lambda to use later.
    val context= LocalContext.current
    IconButton(onClick = { LogActivity.start(context) }) {
        Icon(Icons.Filled.BugReport, contentDescription = "Hamburger Menu")
    }
}
