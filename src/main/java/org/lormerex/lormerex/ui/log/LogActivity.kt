package org.lormerex.lormerex.ui.log

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.prirotix.fishapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lormerex.lormerex.ui.compose.theme.AutoXJsTheme

/**
 * Shows this app's log lines, read from the device's log for this process.
 */
class LogActivity : ComponentActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, LogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private val lines = mutableStateListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AutoXJsTheme {
                Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.text_log)) }) }) { padding ->
                    LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(8.dp)) {
                        items(lines) { Text(it, fontSize = 12.sp) }
                    }
                }
            }
        }
        lifecycleScope.launch {
            lines.addAll(withContext(Dispatchers.IO) { readLog() })
        }
    }

    private fun readLog(): List<String> = try {
        val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=${Process.myPid()}"))
        process.inputStream.bufferedReader().readLines()
    } catch (e: Exception) {
        listOf(e.toString())
    }
}
