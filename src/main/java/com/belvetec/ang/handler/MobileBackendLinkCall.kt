/*
 * Posts the device's Android ID, the given code and build details as JSON to the given backend
 * path, then turns the reply into a MobileBackend.Result. A reply that is active, or that carries
 * a subscription link, counts as success. A non-blank link is imported through syncSubscription
 * before the result is built, so the caller gets the activation state and the imported server
 * count together.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.Build
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.util.JsonUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Единый сетевой вызов привязки/сброса: ответ `status=active` сразу содержит
 * подписку — никакого второго запроса. [failure] — исход для отказа бэкенда
 * без ссылки подписки (кроме `no_subscription`).
 */
internal suspend fun MobileBackend.linkCall(
    context: Context,
    code: String,
    path: String,
    failure: MobileBackend.Status
): MobileBackend.Result {
    val androidId = deviceId(context)
    // A missing configuration and a blank Android ID both report NETWORK_ERROR, and no request is
    // sent.
    if (!isConfigured() || androidId.isBlank()) return MobileBackend.Result(MobileBackend.Status.NETWORK_ERROR)
    val body = JsonUtil.toJson(
        mapOf(
            "android_id" to androidId,
            "code" to code,
            "app_version" to "2.3.4",
            "device_brand" to Build.BRAND,
            "device_model" to Build.MODEL,
            "android_release" to Build.VERSION.RELEASE,
            "android_sdk" to Build.VERSION.SDK_INT,
        )
    )
    val request = Request.Builder()
        .url(Brand.backendUrl.trimEnd('/') + path)
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    val response = call(request, MobileBackend.StartResponse::class.java)
        ?: return MobileBackend.Result(MobileBackend.Status.NETWORK_ERROR)
    // The call fails only when both conditions hold. A reply with status "expired" and a link
    // still reports ACTIVE. A reply with status "active" and no link reports ACTIVE with an empty
    // URL and 0 servers.
    if (response.status != "active" && response.subscription_url.isNullOrBlank()) {
        // no_subscription maps to UNAVAILABLE, and every other refusal returns the status the
        // caller passed as failure.
        return when (response.status) {
            "no_subscription" -> MobileBackend.Result(MobileBackend.Status.UNAVAILABLE)
            else -> MobileBackend.Result(failure)
        }
    }
    val url = response.subscription_url ?: ""
    // Подписку импортируем сразу, вместе со статусом активации
    val servers = if (url.isNotBlank()) {
        syncSubscription(url, response.subscription_name ?: Brand.name)
    } else 0
    return MobileBackend.Result(
        MobileBackend.Status.ACTIVE,
        url,
        response.days_left,
        response.starts_on_first_use,
        servers,
        response.support_enabled,
    )
}
