/*
 * Resets latency for the given server guids: the data source clears their stored delay results,
 * then every cached group list is rebuilt under cacheMutex with those servers' testDelayMillis set
 * to 0.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ServersCache
import kotlinx.coroutines.sync.withLock

/**
 * Clears the stored delay results of the given servers, also in the group cache.
 */
suspend fun MainViewModel.testAllRealPing(serverGuids: List<String>) {
    dataSource.clearAllTestDelayResults(serverGuids)

    val guidSet = serverGuids.toHashSet()
    cacheMutex.withLock {
        // The loop walks a copy of the keys because each entry is replaced while it runs.
        for (guid in groupDataCache.keys.toList()) {
            val snapshot = groupDataCache[guid] ?: emptyList()
            val updated = ArrayList<ServersCache>(snapshot.size)
            for (serverCache in snapshot) {
                if (guidSet.contains(serverCache.guid) && serverCache.testDelayMillis != 0L) {
                    updated.add(serverCache.copy(testDelayMillis = 0L))
                } else {
                    updated.add(serverCache)
                }
            }
            groupDataCache[guid] = updated
        }
    }
}
