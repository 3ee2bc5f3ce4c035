/*
 * Edits a CUSTOM server's name and raw JSON config, and refuses to save unless the text parses as
 * a JSON object. The name survives recreation through rememberSaveable. The JSON text lives only
 * in memory, so after recreation it reloads from the stored profile and unsaved edits are lost.
 */
package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import org.json.JSONObject

/** Edits a CUSTOM server: its name and the whole JSON config, which must parse as an object. */
class ServerCustomConfigActivity : ServerEditorActivity() {
    @Composable
    override fun ScreenContent() {
        // Read once per composition, from ServerEditorActivity's copy of the stored profile or a
        // new CUSTOM profile.
        val base = remember { baseProfile() }
        var remarks by rememberSaveable { mutableStateOf(base.remarks) }
        // Not saveable: a full config can outgrow the saved-state bundle.
        var json by remember { mutableStateOf(base.json.orEmpty()) }
        // JSONObject throws on arrays, plain text and empty input, so those toast instead of
        // saving. The stored config is the trimmed text as typed, not a reformatted one.
        Editor(
            title = stringResource(R.string.server_custom_title),
            name = remarks,
            deleteIcon = ComposableSingletonsServerCustomConfigActivity.deleteIcon,
            saveIcon = ComposableSingletonsServerCustomConfigActivity.saveIcon,
            onSave = {
                if (runCatching { JSONObject(json) }.isFailure) refuse(R.string.server_refused_json)
                else save(base.copy(remarks = remarks.trim(), json = json.trim()))
            },
        ) { padding ->
            Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                EditorField(R.string.server_remarks, remarks) { remarks = it }
                // Multi-line and at least 240 dp tall so a whole config stays editable in place.
                EditorField(R.string.server_json, json, Modifier.heightIn(min = 240.dp), singleLine = false) { json = it }
            }
        }
    }
}
