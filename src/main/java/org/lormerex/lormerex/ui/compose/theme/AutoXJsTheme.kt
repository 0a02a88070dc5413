package org.lormerex.lormerex.ui.compose.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColors(
    primary = Color(0xFF2E7D32),
    primaryVariant = Color(0xFF1B5E20),
    secondary = Color(0xFFFF6F00)
)

private val DarkColors = darkColors(
    primary = Color(0xFF81C784),
    primaryVariant = Color(0xFF2E7D32),
    secondary = Color(0xFFFFB74D)
)

@Composable
fun AutoXJsTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colors = if (darkTheme) DarkColors else LightColors, content = content)
}
