/*
 * Declares the main screen's tabs in a fixed order, each pairing a drawable icon resource with a
 * string label resource.
 */
package com.belvetec.ang.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belvetec.ang.R

/** The tabs of the main screen. */
enum class MainTab(
    @param:DrawableRes
    val iconRes: Int,
    @param:StringRes
    val labelRes: Int
) {
    Home(R.drawable.ic_tab_home_24dp, R.string.tab_home),
    Configs(R.drawable.ic_tab_servers_24dp, R.string.tab_configs),
    Settings(R.drawable.ic_settings_24dp, R.string.tab_settings)
}
