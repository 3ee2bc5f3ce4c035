/*
 * Posts the Android ID and build details to the link-request endpoint and returns the one-time
 * code from the reply with its lifetime in seconds. Configuration, device-ID, network and reply
 * failures all end in null.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.Build
import com.belvetec.ang.AppConfig
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Получить одноразовый код входа в аккаунт бэкенда.
 * `null` — бэкенд недоступен или не отдал код.
 */
internal suspend fun MobileBackend.requestJoinCode(context: Context): MobileBackend.LinkCode? {
    val androidId = deviceId(context)
    // Nothing is sent when the backend is not configured or the Android ID is blank.
    if (!isConfigured() || androidId.isBlank()) return null
    val body = JsonUtil.toJson(
        mapOf(
            "android_id" to androidId,
            "app_version" to "2.3.4",
            "device_brand" to Build.BRAND,
            "device_model" to Build.MODEL,
            "android_release" to Build.VERSION.RELEASE,
            "android_sdk" to Build.VERSION.SDK_INT,
        )
    )
    val request = Request.Builder()
        .url(Brand.backendUrl.trimEnd('/') + "/api/v1/link/request")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    val response = call(request, MobileBackend.LinkCodeResponse::class.java) ?: return null
    // A reply is rejected unless its status passes this check and it carries a non-blank code. The
    // rejection is logged with the reply's status and message.
    if (response.status != "" || response.code.isNullOrBlank()) {
        LogUtil.w(AppConfig.TAG, "Код входа не выдан: ${response.status} ${response.message}")
        return null
    }
    return MobileBackend.LinkCode(response.code, response.ttl_seconds)
}
