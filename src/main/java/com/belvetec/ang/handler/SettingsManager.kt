/*
 * Loads routing rulesets from a JSON array; null, unparseable or empty input leaves the stored
 * rules untouched and returns false.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.util.JsonUtil

object SettingsManager {
    /** Replaces the routing rulesets with the JSON list [content]; false when it holds none. */
    fun resetRoutingRulesets(content: String?): Boolean {
        val rules = runCatching { JsonUtil.fromJson(content.orEmpty(), Array<RulesetItem>::class.java) }.getOrNull()
        if (rules.isNullOrEmpty()) return false
        MmkvManager.encodeRoutingRulesets(rules.toMutableList())
        return true
    }
}
