package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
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

/** Edits a PROXYCHAIN: its name and its ordered members; traffic goes through them first to last. */
class ServerProxyChainActivity : ServerEditorActivity() {
    @Composable
    override fun ScreenContent() {
        val base = remember { baseProfile() }
        val candidates = remember { memberCandidates() }
        val names = remember { candidates.toMap() }
        var remarks by rememberSaveable { mutableStateOf(base.remarks) }
        val members = rememberSaveable(saver = GuidListSaver) { base.members.orEmpty().filter { it in names }.toMutableStateList() }
        var menu by remember { mutableStateOf(false) }
        Editor(
            title = typeLabel(configType),
            name = remarks,
            deleteIcon = ComposableSingletonsServerProxyChainActivity.deleteIcon,
            saveIcon = ComposableSingletonsServerProxyChainActivity.saveIcon,
            onSave = {
                if (members.isEmpty()) refuse(R.string.server_refused_members)
                else save(base.copy(remarks = remarks.trim(), members = members.toList()))
            },
        ) { padding ->
            LazyColumn(Modifier.padding(padding)) {
                item { EditorField(R.string.server_remarks, remarks) { remarks = it } }
                item(content = ComposableSingletonsServerProxyChainActivity.membersHeader)
                itemsIndexed(members, key = { _, guid -> guid }) { index, guid ->
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${index + 1}. ${names[guid]}", Modifier.weight(1f), color = Brand.onDark)
                        IconButton(onClick = { members.remove(guid) }, content = ComposableSingletonsServerProxyChainActivity.removeIcon)
                    }
                }
                item {
                    val free = candidates.filter { it.first !in members }
                    Box(Modifier.padding(start = 4.dp)) {
                        IconButton(onClick = { menu = true }, enabled = free.isNotEmpty(), content = ComposableSingletonsServerProxyChainActivity.addMemberIcon)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            free.forEach { (guid, name) ->
                                DropdownMenuItem(text = { Text(name) }, onClick = {
                                    members.add(guid)
                                    menu = false
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}
