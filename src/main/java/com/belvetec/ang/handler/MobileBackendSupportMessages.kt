package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.ui.compose.Brand

/**
 * Fetches one page of support messages with a GET whose query string is built by hand. The after
 * and before parameters are added only when non-null, so limit=20 with before=100 gives
 * ...?android_id=<id>&limit=20&before=100.
 */
internal suspend fun MobileBackend.supportMessages(
    context: Context,
    limit: Int,
    after: Long? = null,
    before: Long? = null,
): MobileBackend.SupportPage? {
    val androidId = deviceId(context)
    if (!isConfigured() || androidId.isBlank()) return null
    val queryString = buildString {
        append(Brand.backendUrl.trimEnd('/'))
        append("/api/v1/support/messages?android_id=")
        append(androidId)
        append("&limit=")
        append(limit)
        if (after != null) {
            append("&after=")
            append(after)
        }
        if (before != null) {
            append("&before=")
            append(before)
        }
    }
    val response = get(queryString, MobileBackend.MessagesResponse::class.java) ?: return null
    // A reply without a message list becomes an empty page, and has_more is kept from the reply.
    return MobileBackend.SupportPage(response.messages.orEmpty(), response.has_more)
}
