package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.extension.nullIfBlank
import com.belvetec.ang.handler.AngConfigManager

/** Parenthesized key tags of six or more characters, with their leading whitespace. */
private val KEY_IN_NAME = Regex("""\s*\([A-Za-z0-9_.-]{6,}\)""")

/** Strips subscription key tags from remarks for display only (underlying profile is untouched). */
fun trimServerRemarks(remarks: String): String =
    remarks.replace(KEY_IN_NAME, "").replace(Regex("\\s{2,}"), " ").trim()

/** Human-readable protocol/transport summary shown under the card title. */
private fun ProfileItem.serverProtocolDescription(): String {
    // Complex types show only the type name, with no transport or security parts.
    if (configType.isComplexType()) return configType.name
    val parts = mutableListOf(configType.name)
    // Blank and "tcp" networks are left out; network "ws" with security "tls" gives "<type> / ws /
    // tls".
    network?.takeIf { it.isNotBlank() && !it.equals("tcp", ignoreCase = true) }
        ?.let { parts += it }
    security?.takeIf { it.isNotBlank() }?.let {
        // The suffix is added only for tls and only when insecure is true, not null.
        parts += if (insecure == true && it.equals("tls", ignoreCase = true)) "$it insecure" else it
    }
    return parts.joinToString(" / ")
}

/**
 * Only the first character of subscriptionRemarks is kept; an empty value gives an empty string.
 */
fun buildServerRowUiModel(server: ServersCache, subscriptionRemarks: String): ServerRowUiModel {
    val profile = server.profile
    return ServerRowUiModel(
        server.guid,
        profile,
        trimServerRemarks(profile.remarks),
        profile.description.nullIfBlank() ?: AngConfigManager.generateDescription(profile),
        profile.serverProtocolDescription(),
        server.testDelayMillis,
        subscriptionRemarks.firstOrNull()?.toString().orEmpty()
    )
}
