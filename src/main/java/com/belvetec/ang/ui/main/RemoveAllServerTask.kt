/*
 * Deletes either every server or only the filtered ones, rebuilds the group tabs and toasts the
 * number removed.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun MainViewModel.removeAllServerTask() {
    try {
        // Without a group or keyword filter the data source clears everything and returns its own
        // count; otherwise each visible guid is removed one by one and the list size is reported.
        val removedCount = if (uiState.value.selectedGroupId.isEmpty() && keywordFilter.isEmpty()) {
            dataSource.removeAllServer()
        } else {
            val guids = currentServers().map { it.guid }
            guids.forEach { guid ->
                dataSource.removeServer(guid)
            }
            guids.size
        }
        // This work is launched on the IO dispatcher without waiting for it, so the tab rebuild
        // and toast run right away.
        viewModelScope.launch(ioDispatcher) {
            removeAllServerInBackground()
        }
        setupGroupTab(true)

        toast(dataSource.getString(R.string.title_del_config_count, removedCount))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("example.vpnapp", "Delete all failed", e)
        toastError(R.string.toast_failure)
    }
}
