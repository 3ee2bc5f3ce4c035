package com.belvetec.ang.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import java.util.UUID

object Utils {
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    private val IPV4 = Regex("""^((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""")

    private fun isIpv4Address(value: String): Boolean = IPV4.matches(value)

    private fun isIpv6Address(value: String): Boolean {
        val v = value.removePrefix("[").removeSuffix("]")
        return v.contains(':') && v.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.' } &&
            runCatching { java.net.InetAddress.getByName(v) }.isSuccess
    }

    /** An IPv4 or IPv6 address (optionally with a /prefix), not a host name. */
    fun isPureIpAddress(value: String): Boolean {
        val addr = value.substringBefore('/')
        return isIpv4Address(addr) || isIpv6Address(addr)
    }

    /** DNS forms the core understands besides plain addresses. */
    fun isCoreDNSAddress(s: String): Boolean =
        s.startsWith("https") || s.startsWith("tcp") || s.startsWith("quic") || s == "localhost"

    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /** Base64 (standard or URL-safe, padding optional) decoded as text; "" when it is not base64. */
    fun decode(text: String?): String {
        val t = text?.trim()?.replace("\n", "")?.replace("\r", "").orEmpty()
        if (t.isEmpty()) return ""
        for (flags in intArrayOf(Base64.NO_WRAP, Base64.NO_WRAP or Base64.URL_SAFE)) {
            val r = runCatching { String(Base64.decode(t, flags)) }.getOrNull()
            if (r != null) return r
        }
        return ""
    }

    fun setClipboard(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    fun getClipboard(context: Context): String {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return cm.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
    }
}
