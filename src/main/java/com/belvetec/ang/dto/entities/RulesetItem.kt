/*
 * A routing rule kept by MmkvManager in a JSON list; outboundTag defaults to "proxy" and rules
 * start enabled.
 */
package com.belvetec.ang.dto.entities

data class RulesetItem(
    val remarks: String? = null,
    val outboundTag: String = "proxy",
    val domain: List<String>? = null,
    val ip: List<String>? = null,
    val port: String? = null,
    val network: String? = null,
    val protocol: List<String>? = null,
    val process: List<String>? = null,
    val enabled: Boolean = true,
)
