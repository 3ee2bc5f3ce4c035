/*
 * Imports pasted configuration text into the selected group, toasts the result and rebuilds the
 * group tabs when anything was added.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.importBatchConfigTask(configText: String?) {
    try {
        val (count, countSub) = dataSource.importBatchConfig(
            configText,
            uiState.value.selectedGroupId,
            true
        )
        if (count > 0) {
            toast(dataSource.getString(R.string.title_import_config_count, count))
            setupGroupTab(true)
        } else if (countSub > 0) {
            setupGroupTab(true)
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("example.vpnapp", "Failed to import batch config", e)
        toastError(R.string.toast_failure)
    }
}
