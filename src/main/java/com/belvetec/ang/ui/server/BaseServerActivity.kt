/*
 * Edits servers of the link types. editorFields builds a list of FieldSpec entries for the type,
 * each tying a label to a mutable ProfileItem property, and the editor draws one text field per
 * entry below fixed name, address and port fields. Typed values live in a saveable map keyed by
 * property name. On save, endpoint checks the address and port, then each value is set onto a copy
 * of the base profile through reflection and passed to save. The Hysteria2 pin field gets a button
 * that reads the server's leaf certificate hash over TLS, off the main thread.
 */
package com.belvetec.ang.ui.server

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.nullIfBlank
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KMutableProperty1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Edits a server of a link type: name, address, port and the fields its share link carries. */
class BaseServerActivity : ServerEditorActivity() {
    /**
     * Lazy because configType comes from the intent. The list is built once and stays fixed for
     * the activity.
     */
    private val fields by lazy { editorFields(configType) }

    @Composable
    override fun ScreenContent() {
        // The base profile is read once. The edits below are applied to a further copy of it only
        // on save.
        val base = remember { baseProfile() }
        var remarks by rememberSaveable { mutableStateOf(base.remarks) }
        var address by rememberSaveable { mutableStateOf(base.server.orEmpty()) }
        var port by rememberSaveable { mutableStateOf(base.serverPort.orEmpty()) }
        // Seeded from the base's current values, with null shown as empty text. After recreation
        // the saver restores the typed map instead of reseeding it. Keys are property names, so
        // each type's list must not use a property twice.
        val values = rememberSaveable(saver = FieldValuesSaver) {
            mutableStateMapOf(*fields.map { it.property.name to it.property.get(base).orEmpty() }.toTypedArray())
        }
        Editor(
            title = typeLabel(configType),
            name = remarks,
            deleteIcon = ComposableSingletonsBaseServerActivity.deleteIcon,
            saveIcon = ComposableSingletonsBaseServerActivity.saveIcon,
            onSave = {
                endpoint(address, port)?.let { (host, p) ->
                    val profile = base.copy(remarks = remarks.trim(), server = host, serverPort = p.toString())
                    // Each typed value goes through nullIfBlank and is trimmed before being set
                    // back onto the same property it was read from.
                    fields.forEach { it.property.set(profile, values[it.property.name].nullIfBlank()?.trim()) }
                    // Reached only when endpoint returned a pair. Otherwise a toast has already
                    // shown and the editor stays open.
                    save(profile)
                }
            },
        ) { padding ->
            Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                EditorField(R.string.server_remarks, remarks) { remarks = it }
                EditorField(R.string.server_address, address) { address = it }
                EditorField(R.string.server_port, port, number = true) { port = it }
                fields.forEach { field ->
                    val key = field.property.name
                    EditorField(field.label, values[key].orEmpty()) { values[key] = it }
                    // Only the pinnedCA256 field gets the fetch button, and only the HYSTERIA2
                    // list contains that field.
                    if (field.property == ProfileItem::pinnedCA256) {
                        TextButton(
                            onClick = { fetchPin(address, port) { values[key] = it } },
                            modifier = Modifier.padding(horizontal = 16.dp),
                            content = ComposableSingletonsBaseServerActivity.fetchLabel,
                        )
                    }
                }
            }
        }
    }

    /** The trimmed address and the port, or null after a refusal toast when either is unusable. */
    private fun endpoint(address: String, port: String): Pair<String, Int>? {
        // Port must parse to 1..65535: "443" passes, while "0", "70000" and "abc" become null.
        val p = port.trim().toIntOrNull()?.takeIf { it in 1..65535 }
        // The address is checked first, so with both fields bad only the address toast appears.
        return when {
            address.isBlank() -> null.also { refuse(R.string.server_refused_address) }
            p == null -> null.also { refuse(R.string.server_refused_port) }
            else -> address.trim() to p
        }
    }

    private fun fetchPin(address: String, port: String, onHash: (String) -> Unit) {
        // Uses the same checks as saving, so a bad endpoint toasts and no connection is tried.
        val (host, p) = endpoint(address, port) ?: return
        lifecycleScope.launch {
            // Any failure in connect, handshake or hashing becomes null. The launch runs in
            // lifecycleScope, so it is cancelled if the activity is destroyed mid-fetch.
            val hash = withContext(Dispatchers.IO) { runCatching { leafCertificateSha256(host, p) }.getOrNull() }
            // After withContext returns, this runs back on lifecycleScope's main dispatcher, where
            // updating the state map is allowed.
            if (hash != null) onHash(hash) else refuse(R.string.server_fetch_failed)
        }
    }
}

/** Keeps the typed field values (property name → text) across recreation. */
private val FieldValuesSaver = mapSaver<SnapshotStateMap<String, String>>(
    { it.toMap() },
    { saved -> mutableStateMapOf<String, String>().apply { saved.forEach { (k, v) -> put(k, v as String) } } },
)

/** A text field of the editor: its label and the [ProfileItem] property it edits. */
private class FieldSpec(@param:StringRes val label: Int, val property: KMutableProperty1<ProfileItem, String?>)

/**
 * VMESS and VLESS edit their id through the password property, and WireGuard edits its private key
 * through it. Types without a branch get no extra fields, only name, address and port.
 */
private fun editorFields(type: EConfigType): List<FieldSpec> {
    val transport = listOf(
        FieldSpec(R.string.server_network, ProfileItem::network), FieldSpec(R.string.server_security, ProfileItem::security),
        FieldSpec(R.string.server_sni, ProfileItem::sni), FieldSpec(R.string.server_host, ProfileItem::host),
        FieldSpec(R.string.server_path, ProfileItem::path),
    )
    val password = FieldSpec(R.string.server_password, ProfileItem::password)
    return when (type) {
        EConfigType.VMESS -> listOf(FieldSpec(R.string.server_id, ProfileItem::password), FieldSpec(R.string.server_method, ProfileItem::method)) + transport
        EConfigType.VLESS -> listOf(FieldSpec(R.string.server_id, ProfileItem::password), FieldSpec(R.string.server_flow, ProfileItem::flow)) + transport +
            listOf(FieldSpec(R.string.server_public_key, ProfileItem::publicKey), FieldSpec(R.string.server_short_id, ProfileItem::shortId),
                FieldSpec(R.string.server_fingerprint, ProfileItem::fingerPrint))
        EConfigType.TROJAN -> listOf(password) + transport
        EConfigType.SHADOWSOCKS -> listOf(password, FieldSpec(R.string.server_method, ProfileItem::method))
        EConfigType.SOCKS, EConfigType.HTTP -> listOf(FieldSpec(R.string.server_username, ProfileItem::username), password)
        EConfigType.WIREGUARD -> listOf(
            FieldSpec(R.string.server_private_key, ProfileItem::password), FieldSpec(R.string.server_public_key, ProfileItem::publicKey),
            FieldSpec(R.string.server_local_address, ProfileItem::localAddress), FieldSpec(R.string.server_reserved, ProfileItem::reserved),
        )
        EConfigType.HYSTERIA2 -> listOf(
            password, FieldSpec(R.string.server_sni, ProfileItem::sni),
            FieldSpec(R.string.server_obfs_password, ProfileItem::obfsPassword), FieldSpec(R.string.server_pinned_ca256, ProfileItem::pinnedCA256),
        )
        else -> emptyList()
    }
}

/** Connects over TLS without judging the chain and returns the SHA-256 of the leaf certificate (DER) as lowercase hex. */
internal fun leafCertificateSha256(host: String, port: Int, timeoutMillis: Int = 10_000): String {
    // AcceptAnyServer lets the handshake finish even with a certificate the device would reject,
    // which is what makes the hash readable.
    val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(AcceptAnyServer), SecureRandom()) }
    // The plain socket is connected first because connect takes a timeout. TLS is then layered on
    // it, and autoClose false leaves closing the raw socket to its own use block.
    Socket().use { raw ->
        raw.connect(InetSocketAddress(host, port), timeoutMillis)
        // Also bounds each read during the handshake, so a silent server fails after the timeout
        // instead of hanging.
        raw.soTimeout = timeoutMillis
        (context.socketFactory.createSocket(raw, host, port, false) as SSLSocket).use { tls ->
            tls.startHandshake()
            // The peer chain lists the server's own certificate first.
            val leaf = tls.session.peerCertificates.first()
            // Each of the 32 digest bytes becomes two hex digits, and negative bytes format
            // unsigned (-1 gives "ff"), so the result is always 64 characters.
            return MessageDigest.getInstance("SHA-256").digest(leaf.encoded).joinToString("") { "%02x".format(it) }
        }
    }
}

/** Takes any server chain: the point is to read a certificate that is not trusted yet. */
private object AcceptAnyServer : X509TrustManager {
    /**
     * Only used on the client side, so any client-certificate check is refused.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("client certificates are not accepted")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A null or empty chain is the only rejection. Any other chain passes, which keeps
        // peerCertificates non-empty for first().
        if (chain.isNullOrEmpty()) throw CertificateException("empty server chain")
    }

    /**
     * Advertises no issuers to the server.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
