/*
 * Syncs routing rules through MobileBackend, logging any failure without rethrowing it except for
 * cancellation, which is rethrown so the calling coroutine stops.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

internal suspend fun refreshRoutingTask(force: Boolean) {
    try {
        MobileBackend.syncRouting(force)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("example.vpnapp", "Правила маршрутизации не обновились", e)
    }
}
