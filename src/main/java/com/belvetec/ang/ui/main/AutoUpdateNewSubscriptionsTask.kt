/*
 * Waits five seconds, logs the remarks of the given subscriptions joined by commas, then calls
 * importConfigViaSub on the view model.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.GroupMapItem
import kotlinx.coroutines.delay
import com.belvetec.ang.util.LogUtil

internal suspend fun MainViewModel.autoUpdateNewSubscriptionsTask(fresh: List<GroupMapItem>) {
    delay(5000L)
    LogUtil.i(
        "example.vpnapp",
        "Новые подписки без серверов: ${fresh.joinToString(", ") { it.remarks }} — обновляю"
    )
    importConfigViaSub()
}
