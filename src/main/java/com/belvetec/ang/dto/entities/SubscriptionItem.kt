/*
 * A subscription as stored by MmkvManager; updateConfigViaSub skips it when disabled or its url is
 * blank, and refreshes lastUpdated and, when the server reports usage, traffic and expireAt.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    val remarks: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val addedTime: Long = System.currentTimeMillis(),
    val lastUpdated: Long = 0L,
    val autoUpdate: Boolean = false,
    val updateInterval: Long = 1440L,
    val userAgent: String? = null,
    val filter: String? = null,
    val usedTraffic: Long = 0L,
    val totalTraffic: Long = 0L,
    /** Expiry in seconds since the epoch; 0 = none. */
    val expireAt: Long = 0L,
)
