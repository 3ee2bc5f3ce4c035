package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.util.JsonUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts the Android ID and the support text as JSON to the support-send endpoint and returns the
 * message object from the reply. An unconfigured backend, a blank Android ID or a failed call
 * yields null.
 */
internal suspend fun MobileBackend.sendSupport(context: Context, text: String): MobileBackend.SupportMessage? {
    val androidId = deviceId(context)
    if (!isConfigured() || androidId.isBlank()) return null
    val body = JsonUtil.toJson(mapOf("android_id" to androidId, "text" to text))
    val request = Request.Builder()
        .url(Brand.backendUrl.trimEnd('/') + "/api/v1/support/send")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    return call(request, MobileBackend.SendResponse::class.java)?.message
}
