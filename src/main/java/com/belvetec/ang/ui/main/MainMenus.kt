/*
 * Contents of the main screen's import and settings dropdown menus, all drawn through one private
 * MenuItem helper in Brand colours. Items only emit MainAction or MainMoreMenuAction values or
 * call the given callbacks. The caller owns the expanded state of the nested manual-entry list and
 * changes it through onImportMenuShowChange.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.Brand

/** The import menu: clipboard, QR picture, a subscription, and "add manually" opening one entry per type. */
@Composable
fun ImportMenuContent(
    showImportMenu: Boolean,
    onImportMenuShowChange: (Boolean) -> Unit,
    onAction: (MainAction) -> Unit,
    onAddSubscription: () -> Unit,
) {
    MenuItem(R.string.menu_import_clipboard) { onAction(MainAction.ImportClipboard) }
    MenuItem(R.string.menu_import_qrcode) { onAction(MainAction.ImportQRCode) }
    MenuItem(R.string.menu_add_subscription, onAddSubscription)
    // Add manually toggles a nested list inside the same menu instead of opening another menu; a
    // second tap collapses it.
    MenuItem(R.string.menu_add_manually) { onImportMenuShowChange(!showImportMenu) }
    if (showImportMenu) {
        // Adds one indented item per ManualProfile entry, in declaration order. Picking one sends
        // AddManually with that entry.
        ManualProfile.entries.forEach { entry ->
            DropdownMenuItem(text = { Text(stringResource(entry.labelRes), color = Brand.onDark, modifier = Modifier.padding(start = 16.dp)) }, onClick = { onAction(MainAction.AddManually(entry)) })
        }
    }
}

/** The settings menu of the server list. */
@Composable
fun MoreMenuContent(onMenuItemClick: (MainMoreMenuAction) -> Unit) {
    MainMoreMenuAction.entries.forEach { action ->
        MenuItem(action.labelRes) { onMenuItemClick(action) }
    }
}

/**
 * The when is exhaustive, so a new menu action does not compile until it is given a label here.
 */
private val MainMoreMenuAction.labelRes: Int
    get() = when (this) {
        MainMoreMenuAction.RestartService -> R.string.menu_restart_service
        MainMoreMenuAction.TestAll -> R.string.menu_test_all
        MainMoreMenuAction.TestAllRealPing -> R.string.menu_test_all_real
        MainMoreMenuAction.SortByTestResults -> R.string.menu_sort_by_results
        MainMoreMenuAction.LocateSelected -> R.string.menu_locate_selected
        MainMoreMenuAction.ExportAll -> R.string.menu_export_all
        MainMoreMenuAction.DeleteDuplicate -> R.string.menu_delete_duplicate
        MainMoreMenuAction.DeleteInvalid -> R.string.menu_delete_invalid
        MainMoreMenuAction.DeleteAll -> R.string.menu_delete_all
    }

@Composable
private fun MenuItem(label: Int, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(stringResource(label), color = Brand.onDark) }, onClick = onClick)
}
