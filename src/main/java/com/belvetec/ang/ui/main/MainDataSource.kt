/*
 * Gathers the storage and config-manager calls of the main screen behind one object that holds the
 * Context. The slow batch import and the all-subscriptions update are moved onto the IO
 * dispatcher, so callers can suspend on them from the main thread.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The main screen's access to storage, links and subscriptions. */
class MainDataSource(private val context: Context) {
    /** The guids of a subscription's servers in stored order; "" gives every server. */
    fun getServerGuidList(subId: String): List<String> =
        MmkvManager.decodeServerList().filter { subId.isEmpty() || MmkvManager.decodeServerConfig(it)?.subscriptionId == subId }

    fun shareNonCustomConfigsToClipboard(guids: List<String>): Int = AngConfigManager.shareNonCustomConfigsToClipboard(context, guids)

    fun getString(resId: Int, vararg args: Any): String = context.getString(resId, *args)

    suspend fun importBatchConfig(text: String?, subId: String, append: Boolean): Pair<Int, Int> =
        withContext(Dispatchers.IO) { AngConfigManager.importBatchConfig(text, subId, append) }

    suspend fun updateConfigViaSubAll(): AngConfigManager.SubscriptionUpdateResult =
        withContext(Dispatchers.IO) { AngConfigManager.updateConfigViaSubAll() }

    /**
     * Reads the stored list once, removes each guid in turn, and returns the size of the list as
     * it was before removal.
     */
    fun removeAllServer(): Int {
        val guids = MmkvManager.decodeServerList()
        guids.forEach { MmkvManager.removeServer(it) }
        return guids.size
    }

    fun removeServer(guid: String) = MmkvManager.removeServer(guid)

    fun clearAllTestDelayResults(guids: List<String>) = MmkvManager.clearAllTestDelayResults(guids)
}
