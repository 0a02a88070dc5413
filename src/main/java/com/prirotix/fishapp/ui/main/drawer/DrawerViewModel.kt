package com.prirotix.fishapp.ui.main.drawer

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridavo.toast
import com.prirotix.fishapp.R
import com.prirotix.fishapp.utils.Logger
import kotlinx.coroutines.launch
import org.lormerex.lormerex.core.model.github.FishReleaseInfo
import org.lormerex.lormerex.core.network.FishNetService

val text_update: String
    @Composable get() = stringResource(R.string.text_update)

class DrawerViewModel : ViewModel() {
    private val LOGGER = Logger("DrawerViewModel")

    var fishReleaseInfo by mutableStateOf<FishReleaseInfo?>(null)

    /**
     * Asks the update server about the app's versionCode; onChecked gets the answer.
     */
    fun checkForUpdate(context: Context, onChecked: (FishReleaseInfo) -> Unit) {
        viewModelScope.launch {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val info = FishNetService.getFishLastReleaseInfo(PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
                fishReleaseInfo = info
                onChecked(info)
            } catch (e: Exception) {
                LOGGER.e("check for update failed", e)
                toast(context, R.string.text_check_update_failed)
            }
        }
    }
}
