/*
 * Renders the main screen's top bar, with a title, a search button that gives way to a back arrow
 * while searching, and two dropdown menus behind icon buttons. Whether each menu is open is held
 * in local remembered state. Search state and every chosen action go to the caller through
 * callbacks. The callbacks that forward a menu choice close the menu first. Both menus are capped
 * to the usable screen height and scroll with a scrollbar.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.ui.compose.verticalScrollbar

@Composable
fun MainTopBar(
    isLoading: Boolean,
    showSearch: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onSearchClose: () -> Unit,
    onSearchToggle: (Boolean) -> Unit,
    onNavigate: (MainDestination) -> Unit,
    onAction: (MainAction) -> Unit,
    onAddSubscription: () -> Unit,
    onMoreMenuAction: (MainMoreMenuAction) -> Unit
) {
    // showImportMenu tracks a nested section inside the main menu. It is cleared on dismiss and
    // after an action, so the next time the main menu opens, that section starts collapsed.
    var showMainMenu by remember { mutableStateOf(false) }
    var showImportMenu by remember { mutableStateOf(false) }
    var showMoreMenu by remember { mutableStateOf(false) }
    // Each menu has its own scroll state, so each keeps its own position and each scrollbar
    // follows the menu it belongs to.
    val mainMenuScrollState = rememberScrollState()
    val moreMenuScrollState = rememberScrollState()

    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBarHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Keeps a tall menu clear of the system bars with a 20dp margin. For example, an 800dp screen
    // with a 24dp status bar and a 48dp navigation bar gives 800 - 24 - 48 - 20 = 708dp.
    val maxMenuHeight = screenHeight - statusBarHeight - navBarHeight - 20.dp

    AppTopBar(
        title = stringResource(R.string.title_server),
        onNavigationClick = { },
        isLoading = isLoading,
        showSearch = showSearch,
        searchQuery = searchQuery,
        onSearchQueryChange = onSearchQueryChange,
        onSearchClose = onSearchClose,
        searchPlaceholder = stringResource(R.string.menu_item_search),
        navigationIcon = {
            if (showSearch) {
                // The back arrow appears only in search mode and calls the same onSearchClose that
                // the search field receives.
                IconButton(onClick = onSearchClose) {
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_back),
                        contentDescription = "Arrow Back",
                        tint = Color.White
                    )
                }
            }
        }
    ) {
        // The search icon is hidden while searching. Tapping it asks the caller to set showSearch,
        // because this composable does not own that flag.
        if (!showSearch) {
            IconButton(onClick = { onSearchToggle(true) }) {
                Icon(
                    painter = painterResource(R.drawable.ic_search),
                    contentDescription = "Toggle Search",
                    tint = Color.White
                )
            }
        }

        // wrapContentSize(TopEnd) sizes the Box to the icon, so the DropdownMenu inside is
        // anchored to that button.
        Box(
            modifier = Modifier
                .wrapContentSize(Alignment.TopEnd)
        ) {
            IconButton(onClick = { showMainMenu = true }) {
                Icon(
                    painter = painterResource(R.drawable.ic_more),
                    contentDescription = "More Menu",
                    tint = Color.White
                )
            }

            DropdownMenu(
                expanded = showMainMenu,
                onDismissRequest = {
                    showMainMenu = false
                    showImportMenu = false
                },
                modifier = Modifier
                    .heightIn(max = maxMenuHeight)
                    .verticalScrollbar(mainMenuScrollState),
                scrollState = mainMenuScrollState,
                containerColor = Brand.menu
            ) {
                // An import action closes both the main menu and its nested section before the
                // action is passed to onAction. Adding a subscription closes the main menu.
                ImportMenuContent(
                    showImportMenu = showImportMenu,
                    onImportMenuShowChange = { showImportMenu = it },
                    onAction = { action ->
                        showMainMenu = false
                        showImportMenu = false
                        onAction(action)
                    },
                    onAddSubscription = {
                        showMainMenu = false
                        onAddSubscription()
                    }
                )
            }
        }

        Box(
            modifier = Modifier
                .wrapContentSize(Alignment.TopEnd)
        ) {
            IconButton(onClick = { showMoreMenu = true }) {
                Icon(
                    painter = painterResource(R.drawable.ic_settings),
                    contentDescription = "Settings",
                    tint = Color.White
                )
            }

            // The settings menu has no nested section, so dismissing it only clears showMoreMenu.
            DropdownMenu(
                expanded = showMoreMenu,
                onDismissRequest = { showMoreMenu = false },
                modifier = Modifier
                    .heightIn(max = maxMenuHeight)
                    .verticalScrollbar(moreMenuScrollState),
                scrollState = moreMenuScrollState,
                containerColor = Brand.menu
            ) {
                // The chosen item closes this menu before its MainMoreMenuAction is passed to
                // onMoreMenuAction.
                MoreMenuContent(
                    onMenuItemClick = { action ->
                        showMoreMenu = false
                        onMoreMenuAction(action)
                    }
                )
            }
        }
    }
}
