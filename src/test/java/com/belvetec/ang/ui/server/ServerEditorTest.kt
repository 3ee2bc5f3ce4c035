/*
 * Exercises the server editor activities under Robolectric. Each test builds an editor from
 * serverEditorIntent for a config type and an optional guid, fills fields through the Compose test
 * rule, taps Save and checks the result in MmkvManager. Storage is emptied before each test, so
 * list assertions see only what the test itself stored. The recreation checks confirm that typed
 * values and chain order survive a configuration change. The last test runs a local TLS server and
 * watches the editor fetch a certificate hash from it.
 */
package com.belvetec.ang.ui.server

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import java.net.InetAddress
import java.security.MessageDigest
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerEditorTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun clear() = MmkvManager.decodeServerList().forEach { MmkvManager.removeServer(it) }

    /**
     * Reified so the proxy chain editor can be built too. setup() takes the activity through
     * create, start and resume, and the controller is returned so callers can recreate it or get
     * the instance.
     */
    private inline fun <reified T : Activity> open(type: EConfigType, guid: String = "") =
        Robolectric.buildActivity(T::class.java, serverEditorIntent(ApplicationProvider.getApplicationContext(), type, guid)).setup()

    /**
     * Scrolls first so that fields below the visible part of the form can take input.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    private fun save() = compose.onNodeWithContentDescription("Save").performClick()
    /**
     * Returns the guid the saved profile receives. Every stored profile belongs to sub1 and points
     * at h.example port 443.
     */
    private fun store(remarks: String, type: EConfigType = EConfigType.VLESS) = MmkvManager.encodeServerConfig(
        "", ProfileItem(type, subscriptionId = "sub1", remarks = remarks, server = "h.example", serverPort = "443", password = "id"),
    )

    @Test fun addVlessByHandSurvivingRecreation() {
        val editor = open<BaseServerActivity>(EConfigType.VLESS)
        type("Name", "manual")
        type("Address", "vless.example")
        type("Port", "8443")
        type("ID", "b831381d-6324-4d53-ad4f-8cda48b30811")
        // Recreating before Save checks that typed values outlive a configuration change. The new
        // instance is the one whose result and finishing state are checked.
        val activity = editor.recreate().get()
        save()
        val guid = MmkvManager.decodeServerList().single()
        val p = MmkvManager.decodeServerConfig(guid)!!
        assertEquals(EConfigType.VLESS to "manual", p.configType to p.remarks)
        val link = AngConfigManager.shareLink(p)!!
        // The share link must begin with the ID, host and port that were typed in.
        assertTrue(link, link.startsWith("vless://b831381d-6324-4d53-ad4f-8cda48b30811@vless.example:8443"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test fun editNameIsSaved() {
        val guid = store("old")
        open<BaseServerActivity>(EConfigType.VLESS, guid)
        // The name field is found by its current text.
        compose.onNodeWithText("old").performTextReplacement("new")
        save()
        val p = MmkvManager.decodeServerConfig(guid)!!
        // The subscription id and server must be kept, and the edit must not add a second entry.
        assertEquals(listOf("new", "sub1", "h.example"), listOf(p.remarks, p.subscriptionId, p.server))
        assertEquals(listOf(guid), MmkvManager.decodeServerList())
    }

    @Test fun portZeroIsRefused() {
        val activity = open<BaseServerActivity>(EConfigType.TROJAN).get()
        type("Address", "t.example")
        // Port 0 lies outside 1 to 65535. Save must then store nothing, name the range in a toast
        // and leave the editor open.
        type("Port", "0")
        save()
        assertEquals(emptyList<String>(), MmkvManager.decodeServerList())
        assertEquals("The port must be a number from 1 to 65535", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test fun deleteAfterConfirmation() {
        val guid = store("gone")
        val activity = open<BaseServerActivity>(EConfigType.VLESS, guid).get()
        // The first Delete is the toolbar icon; the second is the confirming button, found by its
        // text.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        assertNull(MmkvManager.decodeServerConfig(guid))
        assertTrue(activity.isFinishing)
    }

    @Test fun proxyChainKeepsMemberOrderAcrossRecreation() {
        val a = store("first")
        val b = store("second")
        val editor = open<ServerProxyChainActivity>(EConfigType.PROXYCHAIN)
        type("Name", "chain")
        // Members are picked in the reverse of storage order, so a stored list of [b, a] proves
        // that click order is kept.
        for (name in listOf("second", "first")) {
            compose.onNodeWithContentDescription("Add member").performClick()
            compose.onNodeWithText(name).performClick()
        }
        editor.recreate()
        save()
        // The chain is the only guid that is neither member.
        val chain = MmkvManager.decodeServerList().first { it != a && it != b }
        assertEquals(listOf(b, a), MmkvManager.decodeServerConfig(chain)!!.members)
    }

    @Test fun fetchFillsCertificateHash() {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val tls = HandshakeCertificates.Builder().heldCertificate(held).build()
        // Port 0 asks for any free port. The socket has a backlog of one and is bound to loopback.
        val server = tls.sslContext().serverSocketFactory.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            // Serves one connection: it completes the handshake, then blocks on a read so the
            // socket stays open until the client closes it. runCatching keeps a broken connection
            // from failing the thread.
            runCatching { server.accept().use { s -> (s as javax.net.ssl.SSLSocket).startHandshake(); s.getInputStream().read() } }
        }
        // Lowercase hex of the SHA-256 of the DER-encoded certificate. "%02x" gives two digits per
        // byte, so a byte of -1 becomes "ff".
        val expected = MessageDigest.getInstance("SHA-256").digest(held.certificate.encoded).joinToString("") { "%02x".format(it) }
        open<BaseServerActivity>(EConfigType.HYSTERIA2)
        type("Address", "127.0.0.1")
        type("Port", server.localPort.toString())
        compose.onNodeWithText("Fetch certificate hash").performScrollTo().performClick()
        // Polls for up to 10 s until the hash appears in the form, since the fetch completes
        // asynchronously.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(expected).assertExists() }.isSuccess }
        save()
        assertEquals(expected, MmkvManager.decodeServerConfig(MmkvManager.decodeServerList().single())!!.pinnedCA256)
        server.close()
    }
}
