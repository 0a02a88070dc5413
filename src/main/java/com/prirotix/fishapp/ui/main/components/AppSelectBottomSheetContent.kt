package com.prirotix.fishapp.ui.main.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.prirotix.fishapp.R

/**
 * The apps with icon and name; a tap selects one.
 */
@Composable
fun AppSelectBottomSheetContent(onDismiss: () -> Unit, appList: List<AppInfo>, onSelect: (String) -> Unit) {
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.text_select_app), style = MaterialTheme.typography.h6)
        LazyColumn(Modifier.weight(1f, fill = false)) {
            items(appList) { app ->
                Row(
                    Modifier.fillMaxWidth().clickable { onSelect(app.packageName) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(app.icon.toBitmap(48, 48).asImageBitmap(), contentDescription = null, modifier = Modifier.size(40.dp))
                    Text(app.appName, Modifier.padding(start = 12.dp))
                }
            }
        }
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.cancel))
        }
    }
}
