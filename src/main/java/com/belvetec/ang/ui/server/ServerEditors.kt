/*
 * Picks one of four editor activities by config type and gives them a shared base. The base reads
 * the target from intent extras, loads the stored profile, saves, deletes and draws the editor
 * frame. The intent carries the guid and the type's int value. A non-blank guid loads the stored
 * profile, whose type wins over the extra, with VMESS as the last fallback. Subclasses build a
 * ProfileItem from baseProfile, toast through refuse when input is bad, and call save. Save writes
 * through MmkvManager, returns RESULT_OK and closes.
 */
package com.belvetec.ang.ui.server

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.ConfirmDialog
import com.belvetec.ang.ui.compose.dialogFieldColors
import com.belvetec.ang.ui.main.ManualProfile

/**
 * Keys written by serverEditorIntent and read back by ServerEditorActivity's lazy properties.
 */
internal const val EXTRA_GUID = "guid"
internal const val EXTRA_TYPE = "type"

/** Keeps an editor's picked servers (a group's members, a chain's order) across recreation. */
internal val GuidListSaver = listSaver<SnapshotStateList<String>, String>({ it.toList() }, { it.toMutableStateList() })

/** Opens the editor for a server of [type]; a blank [guid] adds a new one. */
fun serverEditorIntent(context: Context, type: EConfigType, guid: String): Intent {
    // Custom, group and chain types get their own editors. Every other type opens
    // BaseServerActivity, including types for which editorFields has no fields.
    val cls = when (type) {
        EConfigType.CUSTOM -> ServerCustomConfigActivity::class.java
        EConfigType.POLICYGROUP -> ServerGroupActivity::class.java
        EConfigType.PROXYCHAIN -> ServerProxyChainActivity::class.java
        else -> BaseServerActivity::class.java
    }
    // The type travels as its int value and comes back through EConfigType.fromInt.
    return Intent(context, cls).putExtra(EXTRA_GUID, guid).putExtra(EXTRA_TYPE, type.value)
}

/** What the four editors share: the server being edited, saving, deleting and the top bar. */
abstract class ServerEditorActivity : HelperBaseComponentActivity() {
    /**
     * A missing extra gives an empty guid, which is treated as adding a server.
     */
    protected val editGuid: String by lazy { intent.getStringExtra(EXTRA_GUID).orEmpty() }
    /**
     * A blank guid skips the lookup. A guid with nothing stored also yields null, so the editor
     * then behaves as adding a new server.
     */
    protected val existing: ProfileItem? by lazy { editGuid.takeIf { it.isNotBlank() }?.let { MmkvManager.decodeServerConfig(it) } }
    protected val configType: EConfigType by lazy {
        // A missing type extra reads as 0. If fromInt returns null for it, the editor falls back
        // to VMESS.
        existing?.configType ?: EConfigType.fromInt(intent.getIntExtra(EXTRA_TYPE, 0)) ?: EConfigType.VMESS
    }

    /** A copy of the stored profile (keeping its subscription and unedited fields), or a new one. */
    protected fun baseProfile(): ProfileItem = existing?.copy() ?: ProfileItem(configType)

    /**
     * Only shows the toast. Callers must still stop on their own, as endpoint does by returning
     * null.
     */
    protected fun refuse(@StringRes message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    protected fun save(profile: ProfileItem) {
        // The stored subscription id always overrides the edited copy, so an edit keeps the server
        // in its subscription.
        existing?.let { profile.subscriptionId = it.subscriptionId }
        // An existing server is written back under its own guid. A new one is passed an empty
        // guid.
        MmkvManager.encodeServerConfig(if (existing != null) editGuid else "", profile)
        // Success is reported before closing, both here and after a confirmed delete.
        setResult(RESULT_OK)
        finish()
    }

    /** Stored servers a group or chain can hold (guid to name): neither groups nor chains, nor this one. */
    protected fun memberCandidates(): List<Pair<String, String>> = MmkvManager.decodeServerList()
        .filter { it != editGuid }
        .mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.takeIf { !it.configType.isComplexType() }
                ?.let { guid to it.remarks.ifBlank { AngConfigManager.generateDescription(it) } }
        }

    /** The editor frame: top bar with back, delete (existing servers only, after confirmation) and save. */
    @Composable
    protected fun Editor(
        title: String,
        name: String,
        deleteIcon: @Composable () -> Unit,
        saveIcon: @Composable () -> Unit,
        onSave: () -> Unit,
        content: @Composable (PaddingValues) -> Unit,
    ) {
        // Plain remember, so an open confirmation closes if the activity is recreated.
        var confirm by remember { mutableStateOf(false) }
        Scaffold(
            topBar = {
                AppTopBar(title = title, onBackClick = { finish() }, actions = {
                    if (existing != null) IconButton(onClick = { confirm = true }, content = deleteIcon)
                    IconButton(onClick = onSave, content = saveIcon)
                })
            },
            content = content,
        )
        // Reachable only for stored servers, because the delete icon is drawn only when existing
        // is set.
        if (confirm) {
            // The message names the currently typed remarks. Confirming removes the server by
            // editGuid, reports RESULT_OK and finishes without saving any edits.
            ConfirmDialog(
                title = stringResource(R.string.title_confirm),
                message = stringResource(R.string.confirm_delete_server, name),
                confirmText = stringResource(R.string.action_delete),
                dismissText = stringResource(R.string.action_cancel),
                onConfirm = {
                    confirm = false
                    MmkvManager.removeServer(editGuid)
                    setResult(RESULT_OK)
                    finish()
                },
                onDismiss = { confirm = false },
            )
        }
    }
}

/** The type's name as the add menu shows it. */
@Composable
internal fun typeLabel(type: EConfigType): String =
    ManualProfile.entries.firstOrNull { it.type == type.value }?.let { stringResource(it.labelRes) } ?: type.name

/**
 * The number flag only switches the keyboard and does not filter input, so values still need
 * checking on save.
 */
@Composable
internal fun EditorField(
    @StringRes label: Int,
    value: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    number: Boolean = false,
    onChange: (String) -> Unit,
) {
    // The caller's modifier is applied first, then full width and the standard padding.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        colors = dialogFieldColors(),
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
}
