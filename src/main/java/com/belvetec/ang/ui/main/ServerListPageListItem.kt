/*
 * Renders one server list row by index, marks it selected when its guid matches the selected guid,
 * and adds drag reordering only when it is allowed and a list state exists.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.compose.ReorderableListItem
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

/**
 * Item content for the list layout of the server list page.
 */
internal class ServerListPageListItem(
    private val items: List<ServerRowUiModel>,
    private val canReorder: Boolean,
    private val reorderableState: ReorderableLazyListState?,
    private val selectedGuid: String?,
    private val actions: ServerRowActions
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Without both the flag and a non-null state, the row is drawn with no drag wrapper.
        if (canReorder && reorderableState != null) {
            with(scope) {
                ReorderableItem(reorderableState, item.guid) { isDragging ->
                    ReorderableListItem(isDragging) {
                        // This call is the same as the plain branch, but it passes false where the
                        // grid version passes true.
                        ServerListItem(item, item.guid == selectedGuid, false, actions)
                    }
                }
            }
        } else {
            ServerListItem(item, item.guid == selectedGuid, false, actions)
        }
    }
}
