/*
 * Holds the theme mode string and the dynamic-color flag as StateFlows, seeded from MMKV settings
 * the first time the object is used. Each setter writes the setting before publishing the new
 * value, so storage and observers agree. refresh re-reads both settings to pick up changes written
 * elsewhere.
 */
package com.belvetec.ang.ui.compose

import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UI theme state manager with observable StateFlow
 */
object ThemeManager {
    /**
     * Fallback used both when the key is absent and when decoding yields null.
     */
    private const val DEFAULT_NIGHT_MODE = "2"
    
    // Theme mode, stored as a string setting
    private val _themeMode = MutableStateFlow(
        MmkvManager.decodeSettingsString("pref_ui_mode_night", DEFAULT_NIGHT_MODE) ?: DEFAULT_NIGHT_MODE
    )
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()
    
    // Dynamic color enabled
    private val _dynamicColorEnabled = MutableStateFlow(
        MmkvManager.decodeSettingsBool("pref_dynamic_color", false)
    )
    val dynamicColorEnabled: StateFlow<Boolean> = _dynamicColorEnabled.asStateFlow()
    
    fun setThemeMode(mode: String) {
        MmkvManager.encodeSettings("pref_ui_mode_night", mode)
        _themeMode.value = mode
    }
    
    fun setDynamicColorEnabled(enabled: Boolean) {
        MmkvManager.encodeSettings("pref_dynamic_color", enabled)
        _dynamicColorEnabled.value = enabled
    }
    
    /**
     * Reassigning an equal value does not re-emit, so collectors only see actual changes.
     */
    fun refresh() {
        _themeMode.value = MmkvManager.decodeSettingsString("pref_ui_mode_night", DEFAULT_NIGHT_MODE) ?: DEFAULT_NIGHT_MODE
        _dynamicColorEnabled.value = MmkvManager.decodeSettingsBool("pref_dynamic_color", false)
    }
}
