/*
 * Confirmation and share dialogs for the main screen, none of which hold state. Visibility arrives
 * as flags or a nullable target, and every choice leaves through a callback. MainDialogs builds
 * each confirmation with a local helper on ConfirmDialog; several can be composed at once if
 * several flags are true. ShareMethodDialog builds an ordered list of label and action pairs and
 * shows each as a clickable row. It ends with a delete row that uses its own callback.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.ui.compose.ComposableSingletonsDialog
import com.belvetec.ang.ui.compose.ConfirmDialog

/** The confirmations of the bulk deletes and of removing one server. */
@Composable
fun MainDialogs(
    showDeleteAll: Boolean,
    onDismissDeleteAll: () -> Unit,
    onConfirmDeleteAll: () -> Unit,
    showDeleteDuplicate: Boolean,
    onDismissDeleteDuplicate: () -> Unit,
    onConfirmDeleteDuplicate: () -> Unit,
    showDeleteInvalid: Boolean,
    onDismissDeleteInvalid: () -> Unit,
    onConfirmDeleteInvalid: () -> Unit,
    serverDeleteTarget: ServerDeleteTarget?,
    onDismissServerDelete: () -> Unit,
    onConfirmServerDelete: (String) -> Unit,
) {
    // A local helper so that all four confirmations share the title and button texts. It composes
    // nothing when show is false, which is how a confirmation disappears.
    @Composable
    fun confirm(show: Boolean, message: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
        if (show) ConfirmDialog(
            stringResource(R.string.title_confirm), message, stringResource(R.string.action_delete),
            stringResource(R.string.action_cancel), onConfirm, onDismiss,
        )
    }
    confirm(showDeleteAll, stringResource(R.string.confirm_delete_all), onConfirmDeleteAll, onDismissDeleteAll)
    confirm(showDeleteDuplicate, stringResource(R.string.confirm_delete_duplicate), onConfirmDeleteDuplicate, onDismissDeleteDuplicate)
    confirm(showDeleteInvalid, stringResource(R.string.confirm_delete_invalid), onConfirmDeleteInvalid, onDismissDeleteInvalid)
    // A non-null target means a single-server delete is pending. The server's name fills the
    // message, and only its guid goes back on confirm.
    serverDeleteTarget?.let { target ->
        confirm(true, stringResource(R.string.confirm_delete_server, target.profileName), { onConfirmServerDelete(target.guid) }, onDismissServerDelete)
    }
}

/**
 * How to share one server: its QR code, its link, its full config, or remove it. Servers without a
 * link (custom and complex ones) offer the full config only; [preferConfigExport] lists that first.
 */
@Composable
fun ShareMethodDialog(
    guid: String,
    profile: ProfileItem,
    preferConfigExport: Boolean,
    onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit,
    onRemoveServer: (String, String) -> Unit,
) {
    // Custom configs and types for which isComplexType is true get neither the QR nor the
    // clipboard entry.
    val hasLink = profile.configType != EConfigType.CUSTOM && !profile.configType.isComplexType()
    val linkItems = if (hasLink) listOf(
        R.string.share_qrcode to MainAction.ShareQRCode(guid),
        R.string.share_clipboard to MainAction.ShareClipboard(guid),
    ) else emptyList()
    val configItem = listOf(R.string.share_full_config to MainAction.ShareFullConfig(guid))
    // Example: a link-capable server with preferConfigExport set lists full config, QR, clipboard;
    // without it the list is QR, clipboard, full config. A custom server lists only full config
    // either way.
    val items = if (preferConfigExport) configItem + linkItems else linkItems + configItem
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(profile.remarks) },
        text = {
            Column {
                // Each row dismisses first and then forwards its action, so the dialog is already
                // closing when the share is handled.
                items.forEach { (label, action) ->
                    Text(
                        stringResource(label),
                        modifier = Modifier.fillMaxWidth().clickable { onDismiss(); onAction(action) }.padding(vertical = 12.dp),
                        color = Brand.onDark,
                    )
                }
                // The delete row removes nothing itself. It passes the guid and display name to
                // onRemoveServer, which decides what follows.
                Row(
                    Modifier.fillMaxWidth().clickable { onDismiss(); onRemoveServer(guid, profile.remarks) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ComposableSingletonsDialog.getDeleteIcon()()
                    Text(stringResource(R.string.action_delete), modifier = Modifier.padding(start = 8.dp), color = Brand.onDark)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        containerColor = Brand.menu,
        titleContentColor = Brand.onDark,
    )
}
