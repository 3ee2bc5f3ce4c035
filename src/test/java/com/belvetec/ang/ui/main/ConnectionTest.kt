package com.belvetec.ang.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import corestub.ProxyCore
import java.net.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tunstub.ShadowVpnBuilder

/** Runs the main looper and Compose until [condition] holds; false after [millis]. */
internal fun ComposeTestRule.waitFor(millis: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectionTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val sockets = mutableListOf<java.io.Closeable>()
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val app get() = shadowOf(compose.activity.application)
    private val loopback = InetAddress.getLoopbackAddress()

    @After
    fun tearDown() {
        if (CoreVpnService.running.value) runService(Intent().setAction(CoreVpnService.ACTION_STOP))
        sockets.forEach { it.close() }
    }

    private fun runService(intent: Intent) = Robolectric.buildService(CoreVpnService::class.java, intent).create().startCommand(0, 1)

    /** Plays Android's part: runs the service intents the activity asked for; returns their actions. */
    private fun runStartedServices() = generateSequence { app.nextStartedService }.toList()
        .onEach { runService(it) }.map { it.action }.also { compose.waitForIdle() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun menu(item: String) = compose.onNodeWithContentDescription("Settings").performClick().also { tap(item) }
    private fun delayOf(guid: String) = MmkvManager.decodeServerTestDelayMillis(guid)
    private fun listening(backlog: Int = 50) = ServerSocket(0, backlog, loopback).also { sockets += it }
    private fun server(name: String, port: Int, subId: String = "") = MmkvManager.encodeServerConfig(
        "", ProfileItem(EConfigType.SOCKS, subscriptionId = subId, remarks = name, server = loopback.hostAddress, serverPort = "$port"),
    )
    private fun showConfigs() {
        compose.runOnUiThread { vm.setupGroupTab(true); vm.refreshSelectedGuid() }
        tap("Configs")
    }

    @Test
    fun toggleWithoutServerToastsAndStartsNothing() {
        compose.onNodeWithContentDescription("Connect").performClick()
        assertEquals("Select a server first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
        assertNull(app.nextStartedService)
    }

    @Test
    fun connectTestRestartAndDisconnect() {
        MmkvManager.setSelectServer(server("Local", listening().localPort))
        compose.runOnUiThread { vm.refreshSelectedGuid() }
        compose.onNodeWithContentDescription("Connect").performClick()
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        runStartedServices()
        assertTrue(vm.uiState.value.isRunning && ProxyCore.isRunning)
        compose.onNodeWithText("Connected").assertIsDisplayed()
        compose.onNodeWithContentDescription("Disconnect").assertIsDisplayed()

        tap("Connected, tap to test")
        assertTrue(compose.waitFor { vm.uiState.value.status is ServiceStatus.Delay })
        compose.onNodeWithText("Delay: ${(vm.uiState.value.status as ServiceStatus.Delay).millis} ms").assertIsDisplayed()

        tap("Configs")
        menu("Restart service")
        assertEquals(listOf(CoreVpnService.ACTION_STOP, null), runStartedServices())
        assertTrue(vm.uiState.value.isRunning && ProxyCore.isRunning)

        tap("Disconnect")
        runStartedServices()
        assertFalse(vm.uiState.value.isRunning || ProxyCore.isRunning)
        compose.onNodeWithText("Connect").assertIsDisplayed()
        compose.onNodeWithText("Not connected").assertIsDisplayed()
    }

    @Test
    fun testAllStoresDelaysShowsThemSortsReachableFirstAndDeletesFailed() {
        val port = listening().localPort
        val closed = server("Closed", ServerSocket(0, 1, loopback).use { it.localPort })
        val open = server("Open", port)
        // No address of its own: measured through its config.
        val custom = MmkvManager.encodeServerConfig(
            "", ProfileItem(EConfigType.CUSTOM, remarks = "Custom", json = """{"outbounds":[{"address":"${loopback.hostAddress}","port":$port}]}"""),
        )
        showConfigs()
        tap("Ping all")
        assertTrue(compose.waitFor { !vm.uiState.value.isTesting })
        assertEquals(-1L, delayOf(closed))
        assertTrue(delayOf(open) > 0 && delayOf(custom) > 0)
        compose.onNodeWithText("failed").assertIsDisplayed()
        compose.onAllNodesWithText("${delayOf(open)} ms").onFirst().assertIsDisplayed()

        menu("Sort by test results")
        assertTrue(compose.waitFor { vm.serverGroupState("").value.rows.map { it.guid }.let { it.size == 3 && it.last() == closed } })
        menu("Delete invalid")
        tap("Delete")
        assertEquals(setOf(open, custom), MmkvManager.decodeServerList().toSet())
    }

    @Test
    fun cancelStopsRunningTest() {
        // A listening socket with a full backlog: a connect to it hangs until its 3-s timeout.
        val full = listening(backlog = 1)
        while (runCatching { Socket().also { sockets += it }.connect(InetSocketAddress(loopback, full.localPort), 300) }.isSuccess) Unit
        val hanging = server("Hanging", full.localPort)
        val open = server("Open", listening().localPort)
        showConfigs()
        tap("Ping all")
        tap("Cancel")
        compose.onNodeWithText("Ping all").assertIsDisplayed()
        // Past the hanging connect's timeout no result arrives, neither for it nor for the next server.
        assertFalse(compose.waitFor(4000) { delayOf(hanging) != 0L || delayOf(open) != 0L })
    }

    @Test
    fun locateSelectedExpandsItsGroupAndShowsItsCard() {
        val port = listening().localPort
        repeat(14) { server("Near $it", port) }
        MmkvManager.encodeSubscription("far", SubscriptionItem(remarks = "Far", url = "http://127.0.0.1:9/sub"))
        repeat(13) { server("Far $it", port, subId = "far") }
        MmkvManager.setSelectServer(server("Target", port, subId = "far"))
        showConfigs()
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Far (14)"))
        tap("Far (14)")
        list.performScrollToIndex(0)
        compose.onNodeWithText("Far (14)").assertDoesNotExist()
        menu("Locate selected")
        compose.onNodeWithText("Target").assertIsDisplayed()
    }
}
