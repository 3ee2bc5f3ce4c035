/*
 * Copies server configurations to the clipboard and reports the outcome in a toast.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.exportAllToClipboardTask() {
    try {
        // With no group and no keyword filter, every stored guid is taken; otherwise only the
        // servers currently shown are exported.
        val guids = if (uiState.value.selectedGroupId.isEmpty() && keywordFilter.isEmpty()) {
            dataSource.getServerGuidList("")
        } else {
            currentServers().map { it.guid }
        }
        val count = dataSource.shareNonCustomConfigsToClipboard(guids)

        // A zero count, meaning nothing was exported, is shown as a failure.
        if (count > 0) {
            toast(dataSource.getString(R.string.title_export_config_count, count))
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("example.vpnapp", "Export failed", e)
        toastError(R.string.toast_failure)
    }
}
