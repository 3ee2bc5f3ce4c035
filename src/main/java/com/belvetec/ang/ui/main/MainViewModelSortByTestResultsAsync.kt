package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Sort servers by test latency results.
 * Shows a toast message on failure.
 */
suspend fun MainViewModel.sortByTestResultsAsync() {
    try {
        sortByTestResultsInternal()
        // Clear cache to force refresh
        cacheMutex.withLock {
            groupDataCache.clear()
        }
        setupGroupTab(true)
    } catch (e: CancellationException) {
        throw e // Re-throw cancellation to allow proper coroutine cancellation
    } catch (e: Exception) {
        LogUtil.e("com.example.vpnapp", "Sort by test results failed", e)
        toastError(R.string.toast_failure)
    }
}
