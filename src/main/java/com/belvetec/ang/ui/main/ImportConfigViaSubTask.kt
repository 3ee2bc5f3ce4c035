/*
 * Updates every subscription, picks one of three toasts from the success, failure and skip counts,
 * and rebuilds the group tabs and selected guid when configs arrived.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.importConfigViaSubTask() {
    try {
        val result = dataSource.updateConfigViaSubAll()
        // A total of zero, as in 0+0+0, means no subscription was processed.
        val totalAttempted = result.successCount + result.failureCount + result.skipCount
        if (totalAttempted == 0) {
            toast(R.string.title_update_subscription_no_subscription)
        } else if (result.successCount > 0 && result.failureCount + result.skipCount == 0) {
            toast(
                getQuantityString(
                    R.plurals.title_update_config_count,
                    result.configCount,
                    result.configCount,
                ),
            )
        } else {
            toast(
                dataSource.getString(
                    R.string.title_update_subscription_result,
                    result.configCount,
                    result.successCount,
                    result.failureCount,
                    result.skipCount,
                ),
            )
        }
        // Tabs and selection refresh only when at least one config arrived, whichever toast was
        // shown.
        if (result.configCount > 0) {
            setupGroupTab(true)
            refreshSelectedGuid()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("example.vpnapp", "Subscription update failed", e)
        toastError(R.string.toast_failure)
    }
}
