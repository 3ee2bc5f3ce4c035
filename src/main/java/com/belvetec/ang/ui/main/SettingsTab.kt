/*
 * Renders the settings tab. The ru-direct switch is owned by the caller and comes in with its
 * change callback. The theme controls read and write ThemeManager directly: theme mode and dynamic
 * colour are collected from its state flows, so changes made elsewhere redraw the tab. Link rows
 * only call onNavigate with a MainDestination. The support chat link appears only when
 * supportEnabled is true.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.ui.compose.ThemeManager

@Composable
fun SettingsTab(
    supportEnabled: Boolean,
    ruDirect: Boolean,
    onRuDirectChange: (Boolean) -> Unit,
    onNavigate: (MainDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes for as long as the tab is composed and recomposes on each new
    // mode.
    val themeMode by ThemeManager.themeMode.collectAsState()
    val dynamic by ThemeManager.dynamicColorEnabled.collectAsState()
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        SwitchRow(stringResource(R.string.settings_ru_direct), ruDirect, onRuDirectChange)
        if (supportEnabled) LinkRow(stringResource(R.string.title_support_chat)) { onNavigate(MainDestination.SupportChat) }
        LinkRow(stringResource(R.string.title_link_device)) { onNavigate(MainDestination.LinkDevice) }
        LinkRow(stringResource(R.string.settings_subscriptions)) { onNavigate(MainDestination.Subscriptions) }
        Text(stringResource(R.string.settings_theme), color = Brand.onDarkMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
        // Modes are strings paired with their labels. A radio is selected only when themeMode
        // equals that exact string, so an unlisted stored value leaves all three unselected.
        listOf("1" to R.string.theme_light, "2" to R.string.theme_dark, "-1" to R.string.theme_system).forEach { (mode, label) ->
            Row(
                Modifier.fillMaxWidth().clickable { ThemeManager.setThemeMode(mode) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row click and the radio click both set the mode, so the whole row is one
                // target.
                RadioButton(selected = themeMode == mode, onClick = { ThemeManager.setThemeMode(mode) })
                Text(stringResource(label), color = Brand.onDark)
            }
        }
        // The method reference forwards the switch's new boolean unchanged.
        SwitchRow(stringResource(R.string.settings_dynamic_color), dynamic, ThemeManager::setDynamicColorEnabled)
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A row tap flips the current checked value, while the Switch reports its own new value. Both
    // go through onChange, so the caller stays the only owner of the state.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Brand.onDark, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Full-width text link. Clickable comes before padding, so the vertical padding is tappable too.
 */
@Composable
private fun LinkRow(title: String, onClick: () -> Unit) {
    Text(
        title, color = Brand.onDark, fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp),
    )
}
