package com.belvetec.ang.handler

import com.belvetec.ang.AppConfig
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil

/**
 * Подтянуть актуальные правила маршрутизации с бэкенда и применить.
 * Ничего не делает без [MobileBackend.isConfigured] и при неудачной
 * загрузке — текущие правила остаются.
 *
 * [force] — пропустить сравнение версий.
 *
 * @return true, если правила заменили нынешние
 */
internal suspend fun MobileBackend.syncRouting(force: Boolean): Boolean {
    if (!isConfigured()) return false
    val response = get(
        Brand.backendUrl.trimEnd('/') + "/api/v1/routing",
        MobileBackend.RoutingResponse::class.java
    ) ?: return false
    if (!force && response.version == appliedRoutingVersion) return false
    // Российский пакет правил берётся только при включённом прямом доступе
    val direct = if (ruDirectEnabled) response.ru_direct.orEmpty() else emptyList()
    val all = (direct + response.common.orEmpty())
        .mapNotNull { sanitizeRule(it) }
    if (all.isEmpty()) return false
    val applied = SettingsManager.resetRoutingRulesets(JsonUtil.toJson(all))
    if (applied) {
        applyRoutingSettings(response.settings)
        appliedRoutingVersion = response.version
        LogUtil.i(
            AppConfig.TAG,
            "Правила маршрутизации применены: версия ${response.version}, правил ${all.size}, " +
                "российские напрямую — $ruDirectEnabled"
        )
    }
    return applied
}
