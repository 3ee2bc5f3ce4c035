package com.belvetec.ang.ui.main

import android.os.Looper
import androidx.activity.ComponentDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun link(name: String, host: String = "1.0.0.1") = "vless://u@$host:443?encryption=none&type=tcp#$name"
    private fun seed(vararg links: String) = links.map { MmkvManager.encodeServerConfig("", AngConfigManager.parseShareLink(it)!!) }
    private fun remarks() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks }
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { compose.onNodeWithText("Configs").performClick() }
    private fun menu(icon: String, item: String) = listOf(compose.onNodeWithContentDescription(icon), compose.onNodeWithText(item)).forEach { it.performClick() }
    private fun waitToast(text: String) = compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }

    private fun shown(vararg names: String) = compose.onAllNodes(SemanticsMatcher("name") {
        it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text in names
    }, useUnmergedTree = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text }

    @Test fun importFromClipboardRoundTripsThroughExportAll() {
        val vmess = """{"v":"2","ps":"vm","add":"1.0.0.1","port":"443","id":"u1","aid":"0","scy":"auto","net":"ws","path":"/p","tls":"tls"}"""
        val ss = Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:pw".toByteArray())
        val links = listOf(
            "vmess://" + Base64.getEncoder().encodeToString(vmess.toByteArray()),
            "vless://u2@1.0.0.2:443?encryption=none&security=reality&sni=s.example&fp=chrome&pbk=K&sid=ab&type=tcp#vl",
            "trojan://pw@1.0.0.3:443?security=tls&type=tcp#tr",
            "ss://$ss@1.0.0.4:8388#ss",
            "socks://user:pass@1.0.0.5:1080#so",
            "http://user:pass@1.0.0.6:8080#ht",
            "wireguard://priv@1.0.0.7:51820?publickey=pk&address=10.0.0.2%2F32&mtu=1420#wg",
            "hysteria2://pw@1.0.0.8:443?sni=h.example&insecure=1#hy",
        )
        Utils.setClipboard(app, "nothing here")
        launch()
        menu("More Menu", "Import from clipboard")
        waitToast("Failed")
        Utils.setClipboard(app, links.joinToString("\n"))
        menu("More Menu", "Import from clipboard")
        waitToast("8 configs imported")
        Utils.setClipboard(app, "")
        menu("Settings", "Export all to clipboard")
        waitToast("8 configs copied to the clipboard")
        assertEquals(links.joinToString("\n"), Utils.getClipboard(app))
    }

    @Test fun firstImportIntoMyServersIsShown() {
        MmkvManager.encodeSubscription("s", SubscriptionItem("S", "http://127.0.0.1:9/sub", lastUpdated = 1))
        (1..14).forEach { MmkvManager.encodeServerConfig("", AngConfigManager.parseShareLink(link("S$it"), "s")!!) }
        Utils.setClipboard(app, link("Mine"))
        launch()
        menu("More Menu", "Import from clipboard")
        waitToast("1 configs imported")
        compose.onNodeWithText("My servers (1)").assertIsDisplayed()
    }

    @Test fun searchFiltersRowsAndExportAll() {
        seed(link("Alpha One"), link("Beta"), link("Alpha Two"))
        launch()
        compose.onNodeWithContentDescription("Toggle Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("alpha")
        compose.onAllNodesWithText("Beta").assertCountEquals(0)
        menu("Settings", "Export all to clipboard")
        waitToast("2 configs copied to the clipboard")
        assertEquals(link("Alpha%20One") + "\n" + link("Alpha%20Two"), Utils.getClipboard(app))
        compose.onNodeWithContentDescription("Arrow Back").performClick()
        assertEquals(listOf("Alpha One", "Beta", "Alpha Two"), shown("Alpha One", "Beta", "Alpha Two"))
    }

    @Test fun deleteDuplicatesKeepsOneOfEachAfterConfirmation() {
        seed(link("a1"), link("b1", "1.0.0.2"), link("a2"), link("b2", "1.0.0.2"))
        launch()
        menu("Settings", "Delete duplicates")
        compose.onNodeWithText("Delete duplicate configs?").assertIsDisplayed()
        assertEquals(4, remarks().size)
        compose.onNodeWithText("Delete").performClick()
        waitToast("2 configs deleted")
        assertEquals(listOf("a1", "b1"), shown("a1", "a2", "b1", "b2"))
    }

    @Test fun removeOneServerWithAndWithoutConfirmation() {
        seed(link("One"), link("Two"), link("Three"))
        launch().use { scenario ->
            compose.onAllNodesWithContentDescription("Delete")[0].performClick()
            assertEquals(3, remarks().size)
            scenario.recreate()
            compose.onNodeWithText("Delete One?").assertIsDisplayed()
            compose.onNodeWithText("Delete").performClick()
            assertEquals(listOf("Two", "Three"), remarks())
        }
        // The setting is read when the main screen starts.
        MmkvManager.encodeSettings(AppConfig.PREF_CONFIRM_REMOVE, false)
        launch().use {
            compose.onAllNodesWithContentDescription("Delete")[0].performClick()
            assertEquals(listOf("Three"), shown("Two", "Three"))
        }
    }

    @Test fun sortByName() {
        seed(link("Charlie"), link("Alpha"), link("Bravo"))
        launch()
        assertEquals(listOf("Charlie", "Alpha", "Bravo"), shown("Alpha", "Bravo", "Charlie"))
        compose.onNodeWithText("Manual").performClick()
        compose.onNodeWithText("Name").performClick()
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), shown("Alpha", "Bravo", "Charlie"))
    }

    @Test fun tapSelectsAndShareShowsQrCode() {
        val (guid) = seed(link("One"), link("Two"))
        launch()
        compose.onNodeWithText("One").performClick()
        assertEquals(guid, MmkvManager.getSelectServer())
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("One").assertIsDisplayed()
        compose.onNodeWithText("Configs").performClick()
        compose.onAllNodesWithContentDescription("Share")[0].performClick()
        compose.onNodeWithText("Show QR code").performClick()
        compose.onNodeWithContentDescription("QR code").assertIsDisplayed()
        compose.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        compose.onAllNodesWithContentDescription("QR code").assertCountEquals(0)
    }
}
