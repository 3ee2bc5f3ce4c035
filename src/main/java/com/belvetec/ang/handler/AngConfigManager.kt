/*
 * Converts between servers and text: share links, subscription bodies and pasted batches become
 * ProfileItems stored through MmkvManager, and stored servers become share links or JSON for the
 * clipboard and the VPN core. Subscription fetches share one lazily built OkHttp client, pass the
 * body through toLines and parseShareLink, then replace that subscription's servers while holding
 * a lock on this object. Most links go through parseUrl, whose Url fills server, port and remarks
 * via applyTo; vmess and Shadowsocks have their own base64-aware parsers. Export reverses this
 * with pctEncode, query and hostForUrl, so parsed links can be written back.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.util.Base64
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Share links, subscriptions and batch import of servers. */
object AngConfigManager {
    private const val DEFAULT_USER_AGENT = "vv/1.0"
    private const val TIMEOUT_SECONDS = 15L

    /**
     * Built on first use and shared by every subscription fetch.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Counts for one subscription, with one of success, failure or skip set to 1; plus sums them
     * so updateConfigViaSubAll can fold a total.
     */
    data class SubscriptionUpdateResult(
        val configCount: Int = 0,
        val successCount: Int = 0,
        val failureCount: Int = 0,
        val skipCount: Int = 0,
    ) {
        operator fun plus(o: SubscriptionUpdateResult) = SubscriptionUpdateResult(
            configCount + o.configCount, successCount + o.successCount, failureCount + o.failureCount, skipCount + o.skipCount,
        )
    }

    // ---- subscriptions ----

    fun updateConfigViaSub(sub: SubscriptionCache): SubscriptionUpdateResult {
        val item = sub.subscription
        // Disabled subscriptions and blank URLs count as skipped without any network call.
        if (!item.enabled || item.url.isBlank()) return SubscriptionUpdateResult(skipCount = 1)
        // execute() blocks the calling thread up to the timeouts, so this must not run on the main
        // thread, where Android refuses network calls.
        val (body, userInfo) = try {
            val request = Request.Builder().url(item.url.trim())
                .header("User-Agent", item.userAgent?.takeIf { it.isNotBlank() } ?: DEFAULT_USER_AGENT).build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    LogUtil.w(AppConfig.TAG, "Subscription ${sub.guid}: HTTP ${resp.code}")
                    // Returning from inside use still closes the response; a non-2xx status leaves
                    // the stored servers untouched.
                    return SubscriptionUpdateResult(failureCount = 1)
                }
                // The whole body is read into memory; the usage header is kept for the traffic
                // fields below and is null when absent.
                resp.body?.string().orEmpty() to resp.header("Subscription-Userinfo")
            }
        } catch (e: Exception) {
            // Bad URLs, network errors and timeouts all count as one failure, with stored servers
            // untouched.
            LogUtil.e(AppConfig.TAG, "Subscription ${sub.guid}: fetch failed", e)
            return SubscriptionUpdateResult(failureCount = 1)
        }
        // A filter that is not a valid regex is dropped, so every server is kept; a valid one
        // keeps servers whose remarks contain a match anywhere, e.g. "HK|JP" keeps "HK 01".
        val filter = item.filter?.takeIf { it.isNotBlank() }?.let { runCatching { Regex(it) }.getOrNull() }
        // Unreadable or unsupported lines are dropped one by one, and each kept profile is tagged
        // with this subscription's guid.
        val profiles = toLines(body).mapNotNull { parseShareLink(it, sub.guid) }
            .filter { filter == null || filter.containsMatchIn(it.remarks) }
        // Checked before the removal below, so an empty or fully filtered body leaves the old
        // servers in place.
        if (profiles.isEmpty()) {
            LogUtil.w(AppConfig.TAG, "Subscription ${sub.guid}: no servers")
            return SubscriptionUpdateResult(failureCount = 1)
        }
        // One update of the servers at a time: updates running together would each append theirs.
        synchronized(this) {
            // Old servers are removed first and the new ones get fresh guids appended to the
            // order, so a selected server from this subscription is cleared by removeServer and
            // its test delays are gone.
            MmkvManager.removeServerViaSubid(sub.guid)
            profiles.forEach { MmkvManager.encodeServerConfig("", it) }
            // Re-read so edits saved while the fetch ran are kept; the passed copy is used when
            // none is stored.
            var updated = (MmkvManager.decodeSubscription(sub.guid) ?: item).copy(lastUpdated = System.currentTimeMillis())
            if (userInfo != null) {
                // Parses pairs like "upload=100; download=200; total=1000; expire=0": keys are
                // trimmed and lowercased, and a part without '=' gets an empty value.
                val v = userInfo.split(';').associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=', "").trim() }
                // Missing or non-numeric values count as 0; decimals are truncated, so "1.5e3"
                // becomes 1500.
                fun num(k: String) = v[k]?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
                // With the example above, usedTraffic is 300, totalTraffic 1000 and expireAt 0;
                // without the header the old values stay.
                updated = updated.copy(usedTraffic = num("upload") + num("download"), totalTraffic = num("total"), expireAt = num("expire"))
            }
            MmkvManager.encodeSubscription(sub.guid, updated)
        }
        return SubscriptionUpdateResult(configCount = profiles.size, successCount = 1)
    }

    /**
     * Runs every stored subscription in turn on the calling thread, oldest added first, so it
     * blocks for the sum of all fetches.
     */
    fun updateConfigViaSubAll(): SubscriptionUpdateResult =
        MmkvManager.decodeSubscriptions().fold(SubscriptionUpdateResult()) { acc, sub -> acc + updateConfigViaSub(sub) }

    // ---- description / export ----

    fun generateDescription(profile: ProfileItem): String = when {
        // CUSTOM configs have no single host, so a fixed label is shown.
        profile.configType == EConfigType.CUSTOM -> "custom"
        // Member guids no longer stored are skipped; a chain joins remarks in order with arrows,
        // e.g. "A → B", a group with commas.
        profile.configType.isComplexType() -> profile.members.orEmpty()
            .mapNotNull { MmkvManager.decodeServerConfig(it)?.remarks }
            .joinToString(if (profile.configType == EConfigType.PROXYCHAIN) " → " else ", ")
        else -> "${hostForUrl(profile.server.orEmpty())}:${profile.serverPort.orEmpty()}"
    }

    /**
     * Gives the text the VPN service hands to the core: null for an unknown guid, the stored JSON
     * for CUSTOM, otherwise the profile as pretty JSON, with complex types also carrying their
     * resolved members under "members".
     */
    fun fullConfig(guid: String): String? {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        return when {
            profile.configType == EConfigType.CUSTOM -> profile.json
            profile.configType.isComplexType() -> JsonUtil.toJsonPretty(
                linkedMapOf("profile" to profile, "members" to profile.members.orEmpty().mapNotNull { MmkvManager.decodeServerConfig(it) }),
            )
            else -> JsonUtil.toJsonPretty(profile)
        }
    }

    // ---- share links ----

    fun parseShareLink(text: String, subscriptionId: String = ""): ProfileItem? = runCatching {
        // Inside runCatching, so any exception below yields null; the scheme is matched
        // case-insensitively, and text without "://" gets an empty scheme and null.
        val link = text.trim()
        val scheme = link.substringBefore("://", "").lowercase()
        val rest = link.substringAfter("://")
        // Each branch returns null for a link it cannot read; CUSTOM and the complex types are
        // never produced here.
        val p = when (scheme) {
            "vmess" -> parseVmess(rest)
            "ss" -> parseShadowsocks(rest)
            "vless", "trojan" -> parseUrl(rest)?.let { u ->
                val vless = scheme == "vless"
                ProfileItem(if (vless) EConfigType.VLESS else EConfigType.TROJAN).also {
                    u.applyTo(it)
                    // User info is percent-decoded as a whole: the id for VLESS, the password for
                    // Trojan.
                    it.password = u.userInfo?.let(::pctDecode)
                    // VLESS defaults its encryption to "none"; Trojan keeps no method.
                    if (vless) it.method = u.q["encryption"] ?: "none"
                    it.flow = u.q["flow"]
                    it.network = u.q["type"] ?: "tcp"
                    // Without a security parameter Trojan assumes "tls" and VLESS leaves it null.
                    it.security = u.q["security"] ?: if (vless) null else "tls"
                    it.sni = u.q["sni"]
                    it.fingerPrint = u.q["fp"]
                    it.publicKey = u.q["pbk"]
                    it.shortId = u.q["sid"]
                    it.host = u.q["host"]
                    it.path = u.q["path"]
                    it.headerType = u.q["headerType"]
                    it.alpn = u.q["alpn"]
                    it.insecure = flag(u.q["allowInsecure"])
                }
            }
            "hysteria2", "hy2" -> parseUrl(rest)?.let { u ->
                ProfileItem(EConfigType.HYSTERIA2).also {
                    u.applyTo(it)
                    it.password = u.userInfo?.let(::pctDecode)
                    it.sni = u.q["sni"]
                    it.obfsPassword = u.q["obfs-password"]
                    it.insecure = flag(u.q["insecure"])
                    it.pinnedCA256 = u.q["pinSHA256"]
                    it.alpn = u.q["alpn"]
                }
            }
            "socks", "socks5", "http" -> parseUrl(rest)?.let { u ->
                // A plain proxy link has no path or query; "http://host/path" is a subscription URL.
                if (u.path.trim('/').isNotEmpty() || u.q.isNotEmpty()) return@let null
                ProfileItem(if (scheme == "http") EConfigType.HTTP else EConfigType.SOCKS).also {
                    u.applyTo(it)
                    // HTTP user info, and any with a colon, is "user:pass" with each part
                    // percent-decoded; SOCKS user info without a colon is tried as base64 of
                    // "user:pass" and otherwise taken as a bare username.
                    val info = u.userInfo?.let { ui ->
                        if (ui.contains(':') || scheme == "http") ui.split(':', limit = 2).map(::pctDecode)
                        else Utils.decode(ui).takeIf { d -> d.contains(':') }?.split(':', limit = 2) ?: listOf(pctDecode(ui))
                    }
                    // Empty parts become null, so "user:" sets no password and ":pass" no
                    // username.
                    it.username = info?.getOrNull(0)?.takeIf { s -> s.isNotEmpty() }
                    it.password = info?.getOrNull(1)?.takeIf { s -> s.isNotEmpty() }
                }
            }
            "wireguard" -> parseUrl(rest)?.let { u ->
                ProfileItem(EConfigType.WIREGUARD).also {
                    u.applyTo(it)
                    it.password = u.userInfo?.let(::pctDecode)
                    it.publicKey = u.q["publickey"]
                    it.localAddress = u.q["address"]
                    it.reserved = u.q["reserved"]
                    it.mtu = u.q["mtu"]?.toIntOrNull()
                }
            }
            else -> null
        }
        // Every parsed server gets the given subscription guid; the default "" files it with the
        // ungrouped servers.
        p?.also { it.subscriptionId = subscriptionId }
    }.getOrNull()

    /**
     * Builds the link parseShareLink reads back, or null for CUSTOM, POLICYGROUP and PROXYCHAIN.
     */
    fun shareLink(profile: ProfileItem): String? = with(profile) {
        val hp = "${hostForUrl(server.orEmpty())}:${serverPort.orEmpty()}"
        // Remarks go in the fragment, where parseUrl and parseShadowsocks decode them back.
        val tail = "#" + pctEncode(remarks)
        when (configType) {
            // VMESS is base64 of a JSON object with null fields left out; remarks ride in "ps",
            // "aid" is always "0", and there is no fragment.
            EConfigType.VMESS -> configType.protocolScheme + Utils.encode(
                JsonUtil.toJson(
                    linkedMapOf(
                        "v" to "2", "ps" to remarks, "add" to server, "port" to serverPort, "id" to password, "aid" to "0",
                        "scy" to method, "net" to network, "type" to headerType, "host" to host, "path" to path,
                        "tls" to security, "sni" to sni, "alpn" to alpn, "fp" to fingerPrint,
                    ).filterValues { it != null },
                ),
            )
            // VLESS always writes an encryption value, "none" by default; Trojan passes null so
            // query omits it.
            EConfigType.VLESS, EConfigType.TROJAN -> configType.protocolScheme + pctEncode(password.orEmpty()) + "@" + hp + query(
                "encryption" to if (configType == EConfigType.VLESS) method ?: "none" else null,
                "flow" to flow, "security" to security, "sni" to sni, "fp" to fingerPrint, "pbk" to publicKey, "sid" to shortId,
                "type" to network, "headerType" to headerType, "host" to host, "path" to path, "alpn" to alpn,
                "allowInsecure" to flagText(insecure),
            ) + tail
            // The obfs type is written as "salamander" only when an obfs password exists.
            EConfigType.HYSTERIA2 -> configType.protocolScheme + pctEncode(password.orEmpty()) + "@" + hp + query(
                "sni" to sni, "obfs" to obfsPassword?.let { "salamander" }, "obfs-password" to obfsPassword,
                "insecure" to flagText(insecure), "pinSHA256" to pinnedCA256, "alpn" to alpn,
            ) + tail
            // Credentials appear only when either is set, so a password alone gives ":pass@".
            EConfigType.SOCKS, EConfigType.HTTP -> configType.protocolScheme +
                (if (username != null || password != null) pctEncode(username.orEmpty()) + ":" + pctEncode(password.orEmpty()) + "@" else "") +
                hp + tail
            EConfigType.WIREGUARD -> configType.protocolScheme + pctEncode(password.orEmpty()) + "@" + hp + query(
                "publickey" to publicKey, "address" to localAddress, "reserved" to reserved, "mtu" to mtu?.toString(),
            ) + tail
            // Shadowsocks writes "method:password" as URL-safe base64 with no padding or line
            // breaks.
            EConfigType.SHADOWSOCKS -> configType.protocolScheme +
                Base64.encodeToString("${method.orEmpty()}:${password.orEmpty()}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) +
                "@" + hp + tail
            else -> null
        }
    }

    // ---- import ----

    fun importBatchConfig(text: String?, subscriptionId: String, append: Boolean): Pair<Int, Int> {
        // Returns (servers stored, subscriptions added); blank or null text returns (0, 0) before
        // anything is touched.
        val src = text?.trim().orEmpty()
        if (src.isEmpty()) return 0 to 0
        val profiles = mutableListOf<ProfileItem>()
        var subs = 0
        // Text that parses as a JSON object is kept whole as one CUSTOM server, named by its
        // "remarks" value when that reads as non-blank text, else "custom".
        val json = JsonUtil.parseObject(src)
        if (json != null) {
            val remarks = runCatching { json.get("remarks")?.asString }.getOrNull()?.takeIf { it.isNotBlank() } ?: "custom"
            profiles += ProfileItem(EConfigType.CUSTOM, subscriptionId = subscriptionId, remarks = remarks, json = src)
        } else {
            // Otherwise each line is either a subscription URL to add or a share link to parse;
            // unreadable lines are skipped.
            for (line in toLines(src)) {
                val subUrl = subscriptionHost(line)
                if (subUrl != null) {
                    // Only an exact URL match counts as a duplicate; storage is re-read for each
                    // line, so a URL repeated in one paste is added once.
                    if (MmkvManager.decodeSubscriptions().none { it.subscription.url == line }) {
                        // A new subscription is named after its host and stored enabled, under a
                        // fresh guid.
                        MmkvManager.encodeSubscription(Utils.getUuid(), SubscriptionItem(remarks = subUrl, url = line))
                        subs++
                    }
                    continue
                }
                parseShareLink(line, subscriptionId)?.let { profiles += it }
            }
        }
        // Nothing is removed when nothing parsed, so a paste of only subscription URLs never
        // clears the target group.
        if (profiles.isNotEmpty() && !append) MmkvManager.removeServerViaSubid(subscriptionId)
        // Each server is stored under a fresh guid at the end of the order.
        profiles.forEach { MmkvManager.encodeServerConfig("", it) }
        return profiles.size to subs
    }

    // ---- clipboard ----

    fun shareNonCustomConfigsToClipboard(context: Context, guids: List<String>): Int {
        // Guids no longer stored and types without a link are skipped; the clipboard is set only
        // when at least one link was built, and the number copied is returned.
        val links = guids.mapNotNull { MmkvManager.decodeServerConfig(it)?.let(::shareLink) }
        if (links.isNotEmpty()) Utils.setClipboard(context, links.joinToString("\n"))
        return links.size
    }

    /**
     * True only when the server exists and has a share link, which was then copied.
     */
    fun shareToClipboard(context: Context, guid: String): Boolean =
        MmkvManager.decodeServerConfig(guid)?.let(::shareLink)?.also { Utils.setClipboard(context, it) } != null

    fun shareFullConfigToClipboard(context: Context, guid: String): Boolean =
        fullConfig(guid)?.also { Utils.setClipboard(context, it) } != null

    // ---- helpers ----

    /** Non-blank lines of [text], base64-decoded first when it holds no links as is. */
    private fun toLines(text: String): List<String> {
        // Text already holding "://" is split as is; otherwise it is base64-decoded, and if that
        // yields no link either, the raw text is split.
        val t = if (text.contains("://")) text else Utils.decode(text).takeIf { it.contains("://") } ?: text
        return t.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** The host when [line] is a subscription URL (http(s) without user info, not a plain proxy link), else null. */
    private fun subscriptionHost(line: String): String? {
        val lower = line.lowercase()
        // Only http and https, in any letter case, can be subscriptions.
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) return null
        val authority = line.substringAfter("://").substringBefore('#').substringBefore('?').substringBefore('/')
        // User info marks a proxy link with credentials, never a subscription.
        if (authority.contains('@')) return null
        if (lower.startsWith("http://") && line.contains('#') && parseShareLink(line) != null) return null
        // IPv6 authorities lose brackets and port, e.g. "[::1]:8080" gives "::1"; others keep what
        // precedes the first colon.
        return authority.substringBefore(':').takeIf { !authority.startsWith('[') }
            ?: authority.substringBefore(']').removePrefix("[")
    }

    /**
     * userInfo stays percent-encoded for the caller to decode, while q and remarks are already
     * decoded.
     */
    private class Url(val userInfo: String?, val host: String, val port: String, val path: String, val q: Map<String, String>, val remarks: String) {
        fun applyTo(p: ProfileItem) {
            p.server = host
            p.serverPort = port
            p.remarks = remarks
        }
    }

    /** Splits "userinfo@host:port/path?query#fragment" (the part after the scheme). */
    private fun parseUrl(rest: String): Url? {
        // The percent-decoded fragment is the remark, "" when there is none.
        val remarks = pctDecode(rest.substringAfter('#', ""))
        val noFrag = rest.substringBefore('#')
        // Keys and values are decoded, a repeated key keeps its last value, and empty values are
        // dropped so "sni=" counts as absent.
        val q = noFrag.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .associate { pctDecode(it.substringBefore('=')) to pctDecode(it.substringAfter('=', "")) }
            .filterValues { it.isNotEmpty() }
        val main = noFrag.substringBefore('?')
        // The last '@' splits user info from host, so a raw '@' in a password survives: "a@b@h:1"
        // gives user info "a@b".
        val at = main.lastIndexOf('@')
        val userInfo = if (at >= 0) main.substring(0, at) else null
        val hostPath = main.substring(at + 1)
        // A missing or invalid host:port makes the whole link null.
        val (host, port) = splitHostPort(hostPath.substringBefore('/')) ?: return null
        return Url(userInfo, host, port, hostPath.substringAfter('/', ""), q, remarks)
    }

    private fun splitHostPort(hp: String): Pair<String, String>? {
        // Bracketed IPv6 splits at "]:", e.g. "[::1]:443" gives ("::1", "443"); other hosts split
        // at the last colon, so "h:443" gives ("h", "443").
        val (host, port) = if (hp.startsWith('[')) hp.substringBefore(']').removePrefix("[") to hp.substringAfter("]:", "")
        else hp.substringBeforeLast(':', "") to hp.substringAfterLast(':', "")
        // An empty host, a non-numeric port or one outside 1 to 65535 yields null; "h" alone has
        // an empty host.
        if (host.isEmpty() || port.toIntOrNull()?.takeIf { it in 1..65535 } == null) return null
        return host to port
    }

    private fun parseVmess(rest: String): ProfileItem? {
        // vmess links are base64 JSON; anything after '#' is ignored and the name comes from "ps".
        val o = JsonUtil.parseObject(Utils.decode(rest.substringBefore('#'))) ?: return null
        // Reads a key as text: absent, JSON null, empty or non-scalar values give null, and
        // numbers come back as their digits.
        fun s(k: String) = runCatching { o.get(k)?.takeIf { !it.isJsonNull }?.asString }.getOrNull()?.takeIf { it.isNotEmpty() }
        val server = s("add") ?: return null
        // The address and a port that parses as an integer are required, else null.
        val port = s("port")?.takeIf { it.toIntOrNull() != null } ?: return null
        return ProfileItem(EConfigType.VMESS).apply {
            remarks = s("ps").orEmpty()
            // Brackets are removed so hostForUrl can add them back on export.
            this.server = server.removePrefix("[").removeSuffix("]")
            serverPort = port
            password = s("id")
            method = s("scy")
            network = s("net") ?: "tcp"
            headerType = s("type")
            host = s("host")
            path = s("path")
            security = s("tls")
            sni = s("sni")
            alpn = s("alpn")
            fingerPrint = s("fp")
        }
    }

    private fun parseShadowsocks(rest: String): ProfileItem? {
        // As in parseUrl, the fragment is the remark; any query after the host is dropped.
        val remarks = pctDecode(rest.substringAfter('#', ""))
        val main = rest.substringBefore('#').substringBefore('?')
        // Two forms: "userinfo@host:port", where userinfo is plain or percent-encoded
        // "method:password" or base64 of it, and a whole base64 "method:password@host:port".
        val (userInfo, hostPart) = if (main.contains('@')) {
            // The last '@' splits, so the password may contain '@'.
            val ui = main.substringBeforeLast('@')
            val plain = pctDecode(ui)
            (if (plain.contains(':')) plain else Utils.decode(ui)) to main.substringAfterLast('@').substringBefore('/')
        } else {
            // A trailing slash is removed before decoding; decoded text without '@' is not taken
            // as Shadowsocks.
            val d = Utils.decode(main.trimEnd('/'))
            if (!d.contains('@')) return null
            d.substringBeforeLast('@') to d.substringAfterLast('@').trim()
        }
        // Both forms must yield "method:password".
        if (!userInfo.contains(':')) return null
        val (host, port) = splitHostPort(hostPart) ?: return null
        return ProfileItem(EConfigType.SHADOWSOCKS).apply {
            this.remarks = remarks
            server = host
            serverPort = port
            method = userInfo.substringBefore(':')
            // The password is everything after the first colon, so it may itself contain colons.
            password = userInfo.substringAfter(':')
        }
    }

    /**
     * Pairs with null or empty values are left out, values are percent-encoded, and no pairs give
     * "" rather than a bare "?".
     */
    private fun query(vararg params: Pair<String, String?>): String =
        params.filter { !it.second.isNullOrEmpty() }.joinToString("&") { "${it.first}=${pctEncode(it.second!!)}" }
            .let { if (it.isEmpty()) "" else "?$it" }

    /**
     * "1" or "true" in any case give true, any other value false; a missing value stays null.
     */
    private fun flag(v: String?): Boolean? = v?.let { it == "1" || it.equals("true", ignoreCase = true) }

    private fun flagText(v: Boolean?): String? = v?.let { if (it) "1" else "0" }

    /**
     * Brackets a bare IPv6 literal for a URL and leaves hostnames, IPv4 and bracketed hosts alone.
     */
    private fun hostForUrl(host: String) = if (host.contains(':') && !host.startsWith('[')) "[$host]" else host

    /** %XX decoding only: '+' stays '+'. */
    private fun pctDecode(s: String): String = runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

    /**
     * URLEncoder turns spaces into '+', rewritten here as %20, while a literal '+' is already %2B,
     * so "a b+c" becomes "a%20b%2Bc".
     */
    private fun pctEncode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
