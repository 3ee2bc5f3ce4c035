/*
 * Connects the device to the brand's backend over HTTP with JSON, identified by its ANDROID_ID.
 * provision posts device details to the start endpoint, maps the reply's status string onto Status
 * and, for an active reply, imports the returned subscription through syncSubscription. The
 * link-code and support calls build their requests the same way and go through call, which turns
 * any failure or blank body into null; an ok grant or poll runs provision again. syncRouting
 * fetches routing settings and rulesets, filters them against the whitelists and stores them in
 * MMKV. MMKV also holds the state kept between calls: our subscription URL, the applied routing
 * version and the RU-direct toggle.
 */
package com.belvetec.ang.handler

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Интеграция с бэкендом для мобильной сборки: получение подписки, роутинга,
 * переписки с поддержкой и привязки устройств по коду.
 */
object MobileBackend {

    private const val START_PATH = "/api/v1/start"
    /**
     * Settings key for the URL of the subscription that syncSubscription last imported, so a
     * changed URL can replace the old entry.
     */
    private const val PREF_SUB_URL = "pref_mobile_subscription_url"

    private const val JSON_TIMEOUT_SECONDS = 20L
    /**
     * One client is shared by every backend call and is built on first use, with 20-second connect
     * and read timeouts.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(JSON_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(JSON_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /** Задан ли адрес бэкенда в сборке. */
    fun isConfigured(): Boolean = Brand.backendUrl.isNotBlank()

    /** ANDROID_ID устройства (пустая строка, если недоступен). */
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String = runCatching {
        // A null result or any exception gives "". provision treats that as UNAVAILABLE, while the
        // support and link calls send it unchecked.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }.getOrDefault("")

    /**
     * Mixes statuses the backend sends with outcomes decided here: BAD_CODE and PENDING come from
     * linkCall's failure argument, and NETWORK_ERROR means no parsed reply arrived.
     */
    enum class Status {
        ACTIVE, EXPIRED, LIMITED, DISABLED, OFFER, UNAVAILABLE, RATE_LIMITED, BAD_CODE, PENDING, NETWORK_ERROR;

        val isUsable: Boolean get() = this == ACTIVE
    }

    /**
     * Outcome of provision and the link calls. Only the ACTIVE case fills the subscription fields,
     * and OFFER fills only trialDays and trialGb.
     */
    data class Result(
        val status: Status,
        /** ссылка на подписку */
        val subscriptionUrl: String = "",
        val daysLeft: Int? = null,
        val startsOnFirstUse: Boolean = false,
        /** сколько серверов реально импортировалось */
        val serversImported: Int = 0,
        val supportEnabled: Boolean = false,
        val routingVersion: Int = 0,
        val trialDays: Int = 0,
        val trialGb: Int = 0
    )

    /**
     * Регистрирует устройство через /api/v1/start и при активной подписке импортирует её.
     * Сеть — на IO-диспетчере.
     */
    suspend fun provision(context: Context, claim: Boolean = false): Result = withContext(Dispatchers.IO) {
        /**
         * Both early exits return before any network traffic.
         */
        if (!isConfigured()) return@withContext Result(Status.UNAVAILABLE)
        val id = deviceId(context)
        if (id.isEmpty()) return@withContext Result(Status.UNAVAILABLE)

        /**
         * Null means the request failed, the body was blank or the JSON could not be parsed.
         */
        val resp = request(id, claim)

        /**
         * disabled and expired are tested with safe calls before the null branch. After that
         * branch resp is smart-cast to non-null, so the later branches read resp.status directly.
         * Any status not listed, including a null one, falls to the else branch.
         */
        when {
            resp?.status == "disabled" -> {
                LogUtil.w("com.example.vpnclient", "Аккаунт отключён бэкендом")
                Result(Status.DISABLED)
            }
            resp?.status == "expired" -> Result(Status.EXPIRED)
            // Нет ответа бэкенда: сетевая ошибка, а не отказ в доступе.
            resp == null -> Result(if (Brand.backendUrl.isNotBlank()) Status.NETWORK_ERROR else Status.UNAVAILABLE)
            resp.status == "limited" -> Result(Status.LIMITED)
            resp.status == "rate_limited" -> Result(Status.RATE_LIMITED)
            resp.status == "unavailable" -> Result(Status.UNAVAILABLE)
            resp.status == "offer" -> Result(Status.OFFER, trialDays = resp.trial_days, trialGb = resp.trial_gb)
            else -> {
                // A missing or blank URL downgrades the reply to UNAVAILABLE, whatever its status.
                val subUrl = resp.subscription_url?.trim().orEmpty()
                if (subUrl.isEmpty()) {
                    Result(Status.UNAVAILABLE)
                } else {
                    // A failed import does not change the status: it is logged and counted as 0.
                    // For example, a reply with a URL whose import throws still yields ACTIVE with
                    // serversImported = 0. "VPN" is the name used when the reply has none.
                    val imported = runCatching { syncSubscription(subUrl, resp.subscription_name ?: "VPN") }
                        .onFailure { LogUtil.w("com.example.vpnclient", "Переимпорт из URL без результата: ${it.message}") }
                        .getOrDefault(0)
                    // Positional arguments follow Result's declaration order: URL, daysLeft,
                    // startsOnFirstUse, serversImported, supportEnabled, routingVersion,
                    // trialDays, trialGb.
                    Result(Status.ACTIVE, subUrl, resp.days_left, resp.starts_on_first_use, imported,
                        resp.support_enabled, resp.routing_version, resp.trial_days, resp.trial_gb)
                }
            }
        }
    }

    /** Один вызов /api/v1/start с данными устройства; null, если бэкенд недоступен. */
    internal fun request(androidId: String, claim: Boolean): StartResponse? {
        // Request body: device id, the claim flag, app identifiers, device brand and model,
        // Android release and SDK level, locale tag and timezone id, serialized by JsonUtil.
        val body = mapOf(
            "android_id" to androidId,
            "claim" to claim,
            "app_version" to "2.3.4",
            "app_package" to "com.example.vpnclient",
            "device_brand" to Build.BRAND,
            "device_model" to Build.MODEL,
            "android_release" to Build.VERSION.RELEASE,
            "android_sdk" to Build.VERSION.SDK_INT,
            "locale" to java.util.Locale.getDefault().toLanguageTag(),
            "timezone" to java.util.TimeZone.getDefault().id
        )
        val request = Request.Builder()
            .url(Brand.backendUrl.trimEnd(*charArrayOf()) + START_PATH)
            .post(JsonUtil.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        return call(request, StartResponse::class.java)
    }

    /** URL нашей подписки (хранится в настройках MMKV). */
    private var ourSubscriptionUrl: String
        get() = MmkvManager.decodeSettingsString(PREF_SUB_URL, "").orEmpty()
        set(value) = MmkvManager.encodeSettings(PREF_SUB_URL, value)

    /** Импортирует/обновляет нашу подписку и возвращает число профилей. */
    internal fun syncSubscription(url: String, remarks: String): Int {
        // Подписки с пустым адресом удаляем.
        MmkvManager.decodeSubscriptions().filter { it.subscription.url.isBlank() }.forEach {
            LogUtil.i("com.example.vpnclient", "Убрана подписка без адреса: ${it.guid}")
            MmkvManager.removeSubscription(it.guid)
        }
        // Если URL нашей подписки сменился, удаляем запись с запомненным прежним URL.
        val old = ourSubscriptionUrl
        // An empty remembered URL, as on first use, skips the removal.
        if (old.isNotBlank() && old.trimEnd(*charArrayOf()) != url.trimEnd(*charArrayOf())) {
            MmkvManager.decodeSubscriptions().filter { it.subscription.url.trimEnd(*charArrayOf()) == old.trimEnd(*charArrayOf()) }
                .forEach {
                    LogUtil.i("com.example.vpnclient", "Подписка сменилась, убрана прежняя: ${it.guid}")
                    MmkvManager.removeSubscription(it.guid)
                }
        }
        // The new URL is saved before the entry is created or updated, so the next call treats it
        // as the old URL even if this update fails.
        ourSubscriptionUrl = url
        val existing = MmkvManager.decodeSubscriptions()
            .firstOrNull { it.subscription.url.trimEnd(*charArrayOf()) == url.trimEnd(*charArrayOf()) }
        // When no stored subscription has this URL, a new enabled, auto-updating one is saved
        // under a fresh UUID and read back by that guid. remarks is used only in this case.
        val cache = existing ?: Utils.getUuid().let { g ->
            MmkvManager.encodeSubscription(
                g,
                SubscriptionItem(
                    remarks = remarks,
                    url = url,
                    enabled = true,
                    autoUpdate = true
                )
            )
            MmkvManager.decodeSubscriptions().first { it.guid == g }
        }
        // Only configCount is returned; failureCount is just logged.
        val result = AngConfigManager.updateConfigViaSub(cache)
        LogUtil.i("com.example.vpnclient", "Подписка обновлена: профилей ${result.configCount}, ошибок ${result.failureCount}")
        return result.configCount
    }

    /**
     * Диалог с поддержкой. [after] и [before] задают границы страницы, [limit] — её размер.
     * Сеть — строго на IO.
     */
    suspend fun supportMessages(
        context: Context,
        after: Long? = null,
        before: Long? = null,
        limit: Int = 30
    ): SupportPage? = withContext(Dispatchers.IO) {
        // Example: limit 30 and after 120 with before null give
        // android_id=<id>&limit=30&after=120. Values are appended as they are.
        val query = buildString {
            append("android_id=").append(deviceId(context)).append("&limit=").append(limit)
            after?.let { append("&after=").append(it) }
            before?.let { append("&before=").append(it) }
        }
        val resp = get(
            "${Brand.backendUrl.trimEnd(*charArrayOf())}$SUPPORT_MESSAGES_PATH?$query",
            MessagesResponse::class.java
        ) ?: return@withContext null
        // A status other than "ok" returns the same null as a network failure.
        if (resp.status != "ok") return@withContext null
        SupportPage(resp.messages.orEmpty(), resp.has_more)
    }

    /**
     * Returns the message object from the reply only when the status is "ok", otherwise null.
     */
    suspend fun sendSupport(context: Context, text: String): SupportMessage? = withContext(Dispatchers.IO) {
        val body = mapOf("android_id" to deviceId(context), "text" to text)
        val request = Request.Builder()
            .url("${Brand.backendUrl.trimEnd(*charArrayOf())}$SUPPORT_SEND_PATH")
            .post(JsonUtil.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        val resp = call(request, SendResponse::class.java) ?: return@withContext null
        when (resp.status) {
            "ok" -> resp.message
            else -> null
        }
    }

    internal fun <T> get(url: String, cls: Class<T>): T? =
        call(Request.Builder().url(url).get().build(), cls)

    /** Один сетевой вызов с разбором JSON; при сбое пишет в лог и возвращает null. */
    internal fun <T> call(request: Request, cls: Class<T>): T? = try {
        // execute blocks, so callers switch to the IO dispatcher first. use closes the response.
        // The HTTP status code is not checked, so any non-blank body is parsed and its own status
        // field decides the outcome. Parse errors land in the catch and also give null.
        client.newCall(request).execute().use { resp ->
            val bodyText = resp.body?.string().orEmpty()
            if (bodyText.isBlank()) null else JsonUtil.fromJson(bodyText, cls)
        }
    } catch (e: Exception) {
        LogUtil.w("com.example.vpnclient", "Бэкенд недоступен: ${e.message}")
        null
    }

    /** Запрашивает код для привязки нового устройства. */
    suspend fun requestJoinCode(context: Context): LinkCode? = withContext(Dispatchers.IO) {
        val body = mapOf("android_id" to deviceId(context))
        val request = Request.Builder()
            .url("${Brand.backendUrl.trimEnd(*charArrayOf())}$LINK_REQUEST_PATH")
            .post(JsonUtil.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        val resp = call(request, LinkCodeResponse::class.java)
        val code = resp?.code
        // A code is returned only when the status is "ok" and the code is non-blank. ttlSeconds is
        // 0 when the reply omits it.
        if (resp?.status == "ok" && !code.isNullOrBlank()) LinkCode(code, resp.ttl_seconds) else null
    }

    /** Подтверждает код привязки; неверный код даёт [Status.BAD_CODE]. */
    suspend fun grantLinkCode(context: Context, code: String): Result =
        linkCall(context, LINK_GRANT_PATH, code, Status.BAD_CODE)

    /** Опрашивает статус привязки; пока код не подтверждён — [Status.PENDING]. */
    suspend fun pollJoinStatus(context: Context, code: String): Result =
        linkCall(context, LINK_STATUS_PATH, code, Status.PENDING)

    /**
     * Shared by grant and poll. An ok reply runs provision without claim, so the Result reflects
     * the freshly imported subscription. Any other unlisted status, null included, maps to
     * failure: BAD_CODE for grant, PENDING for poll. No isConfigured check is made here.
     */
    private suspend fun linkCall(context: Context, path: String, code: String, failure: Status): Result =
        withContext(Dispatchers.IO) {
            val body = mapOf("android_id" to deviceId(context), "code" to code)
            val request = Request.Builder()
                .url("${Brand.backendUrl.trimEnd(*charArrayOf())}$path")
                .post(JsonUtil.toJson(body).toRequestBody("application/json".toMediaType()))
                .build()
            val resp = call(request, LinkCodeResponse::class.java) ?: return@withContext Result(Status.NETWORK_ERROR)
            when (resp.status) {
                "ok" -> provision(context)
                "rate_limited" -> Result(Status.RATE_LIMITED)
                "no_subscription" -> Result(Status.UNAVAILABLE)
                else -> Result(failure)
            }
        }

    /** Полезная нагрузка QR-кода привязки. */
    fun joinQrPayload(code: String): String = "" + code

    /** Загружает роутинг с бэкенда и применяет его, если версия изменилась (или [force]). */
    suspend fun syncRouting(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        // Returns true only when new settings and rules were stored.
        if (!isConfigured()) return@withContext false
        val resp = get("${Brand.backendUrl.trimEnd(*charArrayOf())}$ROUTING_PATH", RoutingResponse::class.java)
            ?: return@withContext false
        // Example: with stored version 5, a reply with version 5 returns false and leaves
        // everything alone; force, or a reply with version 6, applies it and stores 6. A reply
        // without a version parses as 0, which equals the unset default.
        if (!force && resp.version == appliedRoutingVersion) return@withContext false
        applyRoutingSettings(resp.settings)
        // With the toggle on, the RU-direct rules come before the common rules; with it off, only
        // the common rules are kept.
        val rules = (if (ruDirectEnabled) resp.ru_direct.orEmpty() else emptyList()) + resp.common.orEmpty()
        // Rules that sanitize to null are dropped before the list is handed to
        // encodeRoutingRulesets.
        MmkvManager.encodeRoutingRulesets(rules.mapNotNull { sanitizeRule(it) }.toMutableList())
        // The version is recorded only after the settings and rules have been written.
        appliedRoutingVersion = resp.version
        true
    }

    // Белые списки значений, которые бэкенд может задать в настройках роутинга.
	private val ALLOWED_DOMAIN_STRATEGY = setOf("", "", "")
	/**
	 * Geo references that rules may keep; sanitizeRuleKeep drops and logs the rest.
	 */
	private val ALLOWED_GEO = setOf(
		"geosite:private",
		"",
		"geosite:category-ru",
		"geosite:category-gov-ru",
		"geosite:category-bank-ru",
		"geosite:category-retail-ru",
		"geosite:category-ecommerce-ru",
		"geosite:category-medicine-ru",
		"geosite:category-travel-ru",
		"geosite:category-media-ru",
		"geosite:category-entertainment-ru",
		"geosite:category-education-ru",
		"geosite:category-tech-media-ru",
		"geosite:category-forums-ru",
		"",
		""
	)

	internal fun applyRoutingSettings(rs: RoutingSettings?) {
		rs ?: return
		rs.domain_strategy?.let { if (it in ALLOWED_DOMAIN_STRATEGY) MmkvManager.encodeSettings("pref_routing_domain_strategy", it)
			else LogUtil.w("com.example.vpnclient", "Неизвестный способ сопоставления правил: $it") }
		rs.direct_dns?.filter { Utils.isPureIpAddress(it) || Utils.isCoreDNSAddress(it) }?.takeIf { it.isNotEmpty() }
			?.let { MmkvManager.encodeSettings("pref_domestic_dns", it.joinToString(",")) }
	}

	/**
	 * Returns null both for null input and when every entry is filtered out, so sanitizeRule
	 * treats "all removed" the same as "absent".
	 */
	private fun sanitizeRuleKeep(list: List<String>?): List<String>? =
		list?.filter {
			if (it.startsWith("geosite:") || it.startsWith("")) {
				if (it in ALLOWED_GEO) true else run { LogUtil.w("com.example.vpnclient", "Правило ссылается на неизвестный справочник: $it"); false }
			} else {
				true
			}
		}?.takeIf { it.isNotEmpty() }

	internal fun sanitizeRule(rule: RulesetItem): RulesetItem? {
		val domain = sanitizeRuleKeep(rule.domain)
		val ip = sanitizeRuleKeep(rule.ip)
		// A rule is dropped only when no matcher is left. For example, a rule whose only entry is
		// a rejected geo domain becomes null, but the same rule with port "443" is kept with
		// domain set to null.
		val empty = (domain.isNullOrEmpty() && ip.isNullOrEmpty() && rule.protocol.isNullOrEmpty() &&
			rule.process.isNullOrEmpty() && rule.port.isNullOrBlank() && rule.network.isNullOrBlank())
		if (empty) return null
		return rule.copy(domain = domain, ip = ip)
	}

    data class LinkCode(val code: String = "", val ttlSeconds: Int = 0)

    // Сообщение поддержки. direction "out" = от поддержки.
    data class SupportMessage(
        val id: Long = 0,
        val direction: String = "",
        val text: String = "",
        val author: String = "",
        val created_at: String = ""
    ) {
        val fromSupport: Boolean get() = direction == "out"
    }

    /** Страница диалога: сообщения + есть ли ещё. */
    data class SupportPage(val messages: List<SupportMessage> = emptyList(), val hasMore: Boolean = false)

    /**
     * Reply to the link request, grant and status calls. The message field is not read anywhere in
     * this object.
     */
    internal data class LinkCodeResponse(
        val status: String? = null,
        val code: String? = null,
        val ttl_seconds: Int = 0,
        val message: String? = null
    )

    internal data class MessagesResponse(
        val status: String? = null,
        val messages: List<SupportMessage>? = null,
        val has_more: Boolean = false
    )

    internal data class SendResponse(val status: String? = null, val message: SupportMessage? = null)

    internal data class RoutingResponse(
        val version: Int = 0,
        val settings: RoutingSettings? = null,
        val ru_direct: List<RulesetItem>? = null,
        val common: List<RulesetItem>? = null
    )

    /** Настройки роутинга, которыми управляет бэкенд. Значения фильтруются по белым спискам. */
    internal data class RoutingSettings(
        val domain_strategy: String? = null,
        val direct_dns: List<String>? = null
    )

    /**
     * Reply from the start endpoint. username is parsed but not read by provision.
     */
    internal data class StartResponse(
        val status: String? = null,
        val subscription_url: String? = null,
        val subscription_name: String? = null,
        val username: String? = null,
        val days_left: Int? = null,
        val starts_on_first_use: Boolean = false,
        /** включена ли поддержка */
        val support_enabled: Boolean = false,
        val routing_version: Int = 0,
        val trial_days: Int = 0,
        val trial_gb: Int = 0
    )

    private const val LINK_REQUEST_PATH = "/api/v1/link/request"
    private const val LINK_GRANT_PATH = "/api/v1/link/grant"
    private const val LINK_STATUS_PATH = "/api/v1/link/status"
    private const val SUPPORT_MESSAGES_PATH = "/api/v1/support/messages"
    private const val SUPPORT_SEND_PATH = "/api/v1/support/send"
    private const val ROUTING_PATH = "/api/v1/routing"
    private const val PREF_ROUTING_VERSION = "pref_mobile_routing_version"
	/**
	 * The RU-direct toggle reads as true when unset. Because syncRouting skips unchanged versions,
	 * a new toggle value only takes effect on a forced sync or a new routing version.
	 */
	private const val PREF_RU_DIRECT = "pref_mobile_ru_direct"

	/** pref: включены ли прямые правила для РФ (для тоггла в настройках). */
	var ruDirectEnabled: Boolean
		get() = MmkvManager.decodeSettingsBool(PREF_RU_DIRECT, true)
		set(v) = MmkvManager.encodeSettings(PREF_RU_DIRECT, v)

    // Версия применённого роутинга (хранится в настройках MMKV строкой).
    internal var appliedRoutingVersion: Int
        get() = MmkvManager.decodeSettingsString(PREF_ROUTING_VERSION, "0")?.toIntOrNull() ?: 0
        set(v) = MmkvManager.encodeSettings(PREF_ROUTING_VERSION, v.toString())
}
