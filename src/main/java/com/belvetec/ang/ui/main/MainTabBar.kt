/*
 * Bottom navigation over every MainTab entry in declaration order, each with its own icon and
 * label resources. The bar holds no selection itself. The caller passes the selected tab and
 * receives taps through onSelect, and only the tab equal to selected is drawn in the accent
 * colours.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.ui.compose.Brand

@Composable
fun MainTabBar(selected: MainTab, onSelect: (MainTab) -> Unit) {
    NavigationBar(containerColor = Brand.background) {
        MainTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                icon = { Icon(painterResource(tab.iconRes), contentDescription = null) },
                label = { Text(stringResource(tab.labelRes)) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Brand.accent, selectedTextColor = Brand.accent, indicatorColor = Brand.accentMuted,
                    unselectedIconColor = Brand.onDarkMuted, unselectedTextColor = Brand.onDarkMuted,
                ),
            )
        }
    }
}
