package com.belvetec.ang.ui.server

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.Brand

/** Edits a POLICYGROUP: its name and which stored servers belong to it (kept in server-list order). */
class ServerGroupActivity : ServerEditorActivity() {
    @Composable
    override fun ScreenContent() {
        val base = remember { baseProfile() }
        val candidates = remember { memberCandidates() }
        var remarks by rememberSaveable { mutableStateOf(base.remarks) }
        val chosen = rememberSaveable(saver = GuidListSaver) { base.members.orEmpty().toMutableStateList() }
        fun toggle(guid: String) {
            if (!chosen.remove(guid)) chosen.add(guid)
        }
        Editor(
            title = typeLabel(configType),
            name = remarks,
            deleteIcon = ComposableSingletonsServerGroupActivity.deleteIcon,
            saveIcon = ComposableSingletonsServerGroupActivity.saveIcon,
            onSave = {
                val members = candidates.map { it.first }.filter { it in chosen }
                if (members.isEmpty()) refuse(R.string.server_refused_members)
                else save(base.copy(remarks = remarks.trim(), members = members))
            },
        ) { padding ->
            LazyColumn(Modifier.padding(padding)) {
                item { EditorField(R.string.server_remarks, remarks) { remarks = it } }
                items(candidates, key = { it.first }) { (guid, name) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { toggle(guid) }.padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = guid in chosen,
                            onCheckedChange = { toggle(guid) },
                            colors = CheckboxDefaults.colors(checkedColor = Brand.accent, uncheckedColor = Brand.onDarkMuted),
                        )
                        Text(name, color = Brand.onDark)
                    }
                }
            }
        }
    }
}
