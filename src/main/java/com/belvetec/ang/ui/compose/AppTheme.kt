/*
 * Builds the Material colour scheme from ThemeManager's StateFlows and recomposes when they
 * change: the mode picks light or dark, and dynamic colour is used only where the platform has it,
 * otherwise Brand's fixed colours apply.
 */
package com.belvetec.ang.ui.compose

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

/** The app's theme: ThemeManager's mode ("1" light, "2" dark, else the system's) and dynamic colour. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val mode by ThemeManager.themeMode.collectAsState()
    val dynamic by ThemeManager.dynamicColorEnabled.collectAsState()
    // Modes other than "1" and "2", including unset, follow the system setting.
    val dark = when (mode) {
        "1" -> false
        "2" -> true
        else -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    val scheme = when {
        // Dynamic colour needs Android 12 (S), so older versions fall through to Brand's schemes;
        // the if/else binds so that only the light dynamic scheme gets copy(), leaving dynamic
        // dark unchanged while dynamic light takes Brand's surfaces for the light-on-dark text.
        dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context).copy(
                background = Brand.surface, onBackground = Brand.onDark,
                surface = Brand.surface, onSurface = Brand.onDark, surfaceVariant = Brand.card,
            )
        // Dark mode uses Brand's background for both background and surface, with the accent as
        // primary.
        dark -> darkColorScheme(
            primary = Brand.accent, onPrimary = Brand.background, secondary = Brand.accent,
            background = Brand.background, onBackground = Brand.onDark,
            surface = Brand.background, onSurface = Brand.onDark, surfaceVariant = Brand.card,
        )
        // The screens draw their text in Brand's light-on-dark colours, so the light modes (plain
        // and dynamic above) keep a background they stay readable on: Brand's surface green.
        else -> lightColorScheme(
            primary = Brand.accent, onPrimary = Brand.background, secondary = Brand.accent,
            background = Brand.surface, onBackground = Brand.onDark,
            surface = Brand.surface, onSurface = Brand.onDark, surfaceVariant = Brand.card,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
