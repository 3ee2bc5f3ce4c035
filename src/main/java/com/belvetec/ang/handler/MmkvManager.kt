/*
 * Keeps the app's data in MMKV instances opened by ID: settings, subscriptions and server profiles
 * as strings, mostly JSON keyed by guid, test delays as longs, and the server order as a JSON
 * array of guids in main storage. encodeServerConfig and removeServer keep that order in step with
 * the stored profiles, and removeServer also clears the guid's selection and delay. Subscriptions
 * and routing rules use the same JSON approach.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils
import com.tencent.mmkv.MMKV

/** The app's storage: settings, subscriptions, servers (with their order), test delays and routing rules. */
object MmkvManager {
    /**
     * Guids of all servers in display order; the profiles themselves are keyed by guid in
     * profileStorage.
     */
    private const val KEY_SERVER_ORDER = "server_order"
    private const val PREF_ROUTING_RULESET = "pref_routing_ruleset"

    /**
     * Each access calls mmkvWithID with a fixed ID, so MMKV.initialize must already have run.
     */
    private val mainStorage get() = MMKV.mmkvWithID("MAIN")
    private val settingsStorage get() = MMKV.mmkvWithID("SETTING")
    private val subStorage get() = MMKV.mmkvWithID("SUB")
    private val profileStorage get() = MMKV.mmkvWithID("PROFILE_FULL")
    private val delayStorage get() = MMKV.mmkvWithID("SERVER_AFF")

    // ---- settings ----
    fun decodeSettingsString(key: String, defaultValue: String? = null): String? = settingsStorage.decodeString(key, defaultValue)
    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean = settingsStorage.decodeBool(key, defaultValue)
    fun encodeSettings(key: String, value: String?) { settingsStorage.encode(key, value) }
    fun encodeSettings(key: String, value: Boolean) { settingsStorage.encode(key, value) }

    /**
     * An empty stored value means no selection, since removeServer writes "" rather than deleting
     * the key.
     */
    fun getSelectServer(): String? = decodeSettingsString(AppConfig.PREF_SELECTED_SERVER)?.takeIf { it.isNotEmpty() }
    fun setSelectServer(guid: String) = encodeSettings(AppConfig.PREF_SELECTED_SERVER, guid)

    // ---- servers ----
    fun decodeServerList(): MutableList<String> =
        mainStorage.decodeString(KEY_SERVER_ORDER, null)?.let { JsonUtil.fromJson(it, Array<String>::class.java).toMutableList() }
            ?: mutableListOf()

    fun encodeServerList(list: List<String>) { mainStorage.encode(KEY_SERVER_ORDER, JsonUtil.toJson(list)) }

    /**
     * Missing keys and JSON that no longer parses both give null.
     */
    fun decodeServerConfig(guid: String): ProfileItem? =
        profileStorage.decodeString(guid, null)?.let { runCatching { JsonUtil.fromJson(it, ProfileItem::class.java) }.getOrNull() }

    /** Stores [profile] under [guid] (a new guid when blank, appended to the order) and returns the guid. */
    fun encodeServerConfig(guid: String, profile: ProfileItem): String {
        // An existing guid is overwritten and keeps its position; a blank one gets a new UUID at
        // the end of the order.
        val key = guid.ifBlank { Utils.getUuid() }
        profileStorage.encode(key, JsonUtil.toJson(profile))
        val order = decodeServerList()
        if (!order.contains(key)) {
            order.add(key)
            encodeServerList(order)
        }
        return key
    }

    fun removeServer(guid: String) {
        // The selection is cleared first, so a deleted server is never left selected.
        if (getSelectServer() == guid) encodeSettings(AppConfig.PREF_SELECTED_SERVER, "")
        encodeServerList(decodeServerList().filter { it != guid })
        profileStorage.removeValueForKey(guid)
        delayStorage.removeValueForKey(guid)
    }

    fun removeServerViaSubid(subid: String) {
        // Walks the server order, so a subid of "" removes every ungrouped server; profiles that
        // fail to decode are kept.
        decodeServerList().filter { decodeServerConfig(it)?.subscriptionId == subid }.forEach { removeServer(it) }
    }

    // ---- test delays ----
    fun decodeServerTestDelayMillis(guid: String): Long = delayStorage.decodeLong(guid, 0L)
    fun encodeServerTestDelayMillis(guid: String, millis: Long) { delayStorage.encode(guid, millis) }
    /**
     * Only the listed guids are cleared; their delays then read back as 0.
     */
    fun clearAllTestDelayResults(guids: List<String>) = guids.forEach { delayStorage.removeValueForKey(it) }

    // ---- subscriptions ----
    fun decodeSubscriptions(): List<SubscriptionCache> =
        subStorage.allKeys().mapNotNull { guid -> decodeSubscription(guid)?.let { SubscriptionCache(guid, it) } }
            .sortedBy { it.subscription.addedTime }

    /**
     * Unparseable entries give null and are dropped by decodeSubscriptions, which sorts the rest
     * oldest added first.
     */
    fun decodeSubscription(guid: String): SubscriptionItem? =
        subStorage.decodeString(guid, null)?.let { runCatching { JsonUtil.fromJson(it, SubscriptionItem::class.java) }.getOrNull() }

    fun encodeSubscription(guid: String, item: SubscriptionItem) { subStorage.encode(guid, JsonUtil.toJson(item)) }

    /** Removes the subscription and its servers. */
    fun removeSubscription(guid: String) {
        // The subscription entry goes first, then every server tagged with its guid.
        subStorage.removeValueForKey(guid)
        removeServerViaSubid(guid)
    }

    // ---- routing ----
    fun encodeRoutingRulesets(rulesets: MutableList<RulesetItem>?) {
        // Null or empty lists are stored as "", which decodeRoutingRulesets reads as none.
        encodeSettings(PREF_ROUTING_RULESET, if (rulesets.isNullOrEmpty()) "" else JsonUtil.toJson(rulesets))
    }

    /**
     * Null when nothing or a blank value is stored.
     */
    fun decodeRoutingRulesets(): MutableList<RulesetItem>? =
        decodeSettingsString(PREF_ROUTING_RULESET)?.takeIf { it.isNotBlank() }
            ?.let { JsonUtil.fromJson(it, Array<RulesetItem>::class.java).toMutableList() }
}
