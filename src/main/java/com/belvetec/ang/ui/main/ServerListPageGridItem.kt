/*
 * Renders one server grid cell by index, marks it selected when its guid matches the selected
 * guid, and adds drag reordering only when it is allowed and a grid state exists.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.compose.ReorderableGridItem
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

/**
 * Item content for the grid layout of the server list page.
 */
internal class ServerListPageGridItem(
    private val items: List<ServerRowUiModel>,
    private val canReorder: Boolean,
    private val reorderableGridState: ReorderableLazyGridState?,
    private val selectedGuid: String?,
    private val actions: ServerRowActions
) {

    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The row is wrapped in a lambda so that the reorderable branch and the plain branch draw
        // the same content.
        val content: @Composable () -> Unit = {
            ServerListItem(
                item,
                item.guid == selectedGuid,
                true,
                actions
            )
        }

        // Reordering needs both the flag and a non-null state, and without either the cell is
        // drawn with no drag wrapper.
        if (canReorder && reorderableGridState != null) {
            with(scope) {
                ReorderableItem(reorderableGridState, item.guid) { isDragging ->
                    ReorderableGridItem(isDragging) { content() }
                }
            }
        } else {
            content()
        }
    }
}
