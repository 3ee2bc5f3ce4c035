// Stand-in for the proxy core, the native engine a VPN client embeds (not served anywhere).
// It carries no traffic: it keeps the running state and config, and measures a server's delay as
// the time a TCP connect to it takes.
package corestub

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

object ProxyCore {
    @Volatile
    var isRunning = false
        private set
    private var config: String? = null

    /** Starts with a config (JSON naming a server); false when the config names none. */
    fun start(configJson: String): Boolean {
        if (serverOf(configJson) == null) return false
        config = configJson
        isRunning = true
        return true
    }

    fun stop() {
        isRunning = false
        config = null
    }

    /** Delay in ms through the running config; -1 when stopped or the server does not answer. */
    fun measureDelay(): Long = config?.let { measureOutboundDelay(it) } ?: -1L

    /** Delay in ms of a connect to the (first) server of [configJson]; -1 on failure. */
    fun measureOutboundDelay(configJson: String): Long {
        val (host, port) = serverOf(configJson) ?: return -1L
        return runCatching {
            val start = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
            ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
        }.getOrDefault(-1L)
    }

    /** The first object in the JSON holding a server address and port. */
    private fun serverOf(configJson: String): Pair<String, Int>? =
        runCatching { find(JSONObject(configJson)) }.getOrNull()

    private fun find(node: Any?): Pair<String, Int>? = when (node) {
        is JSONObject -> {
            val host = node.optString("server").ifEmpty { node.optString("address") }
            val port = node.optString("serverPort").ifEmpty { node.optString("port") }.toIntOrNull()
            if (host.isNotEmpty() && port != null) host to port
            else node.keys().asSequence().firstNotNullOfOrNull { find(node.opt(it)) }
        }
        is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { find(node.opt(it)) }
        else -> null
    }
}
