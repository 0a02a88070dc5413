package com.prirotix.fishapp.ui.main.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.prirotix.fishapp.R

/**
 * The update dialog's body: version, size, description, and the buttons. A forced update has no
 * dismiss button.
 */
@Composable
fun UpdateDialogContent(
    versionName: String,
    description: String,
    size: String,
    forceUpdate: Boolean,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)?
) {
    Column(Modifier.padding(24.dp)) {
        Text(stringResource(R.string.text_new_version) + " " + versionName, style = MaterialTheme.typography.h6)
        Text(size, style = MaterialTheme.typography.caption)
        Text(description, Modifier.padding(vertical = 12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            if (!forceUpdate && onDismiss != null) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            }
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.text_update)) }
        }
    }
}
