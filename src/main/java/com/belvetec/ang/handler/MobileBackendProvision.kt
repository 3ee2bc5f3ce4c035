/*
 * Asks the backend through request for this device's subscription state and maps the status text
 * onto MobileBackend.Status. It imports any returned subscription link via syncSubscription before
 * returning, so the result also carries the server count, routing version and trial limits.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.AppConfig
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.util.LogUtil

/**
 * Запросить у бэкенда статус подписки устройства по его Android ID.
 * [claim] передаётся в запрос к бэкенду.
 */
internal suspend fun MobileBackend.provision(context: Context, claim: Boolean): MobileBackend.Result {
    // Unlike the link calls, a missing configuration reports UNAVAILABLE here, while a blank
    // Android ID or a failed request reports NETWORK_ERROR.
    if (!isConfigured()) return MobileBackend.Result(MobileBackend.Status.UNAVAILABLE)
    val androidId = deviceId(context)
    if (androidId.isBlank()) {
        LogUtil.w(AppConfig.TAG, "Android ID недоступен — подписку спросить не у кого")
        return MobileBackend.Result(MobileBackend.Status.NETWORK_ERROR)
    }
    val response = request(androidId, claim)
        ?: return MobileBackend.Result(MobileBackend.Status.NETWORK_ERROR)
    // Any status outside the listed strings, including a missing one, falls back to NETWORK_ERROR.
    val status = when (response.status) {
        "active" -> MobileBackend.Status.ACTIVE
        "expired" -> MobileBackend.Status.EXPIRED
        "limited" -> MobileBackend.Status.LIMITED
        "offer" -> MobileBackend.Status.OFFER
        "disabled" -> MobileBackend.Status.DISABLED
        "rate_limited" -> MobileBackend.Status.RATE_LIMITED
        "unavailable" -> MobileBackend.Status.UNAVAILABLE
        else -> MobileBackend.Status.NETWORK_ERROR
    }
    val url = response.subscription_url ?: ""
    // Подписку импортируем сразу, вместе со статусом
    val servers = if (url.isNotBlank()) {
        syncSubscription(url, response.subscription_name ?: Brand.name)
    } else 0
    return MobileBackend.Result(
        status,
        url,
        response.days_left,
        response.starts_on_first_use,
        servers,
        response.support_enabled,
        routingVersion = response.routing_version,
        trialDays = response.trial_days,
        trialGb = response.trial_gb,
    )
}
