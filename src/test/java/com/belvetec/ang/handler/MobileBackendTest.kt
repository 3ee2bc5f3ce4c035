package com.belvetec.ang.handler

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.ui.main.MainActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Provisioning, trial offer, subscription import and routing sync, with MockWebServer as the backend. */
@RunWith(RobolectricTestRunner::class)
class MobileBackendTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val savedUrl = System.getProperty("backend.url")
    private val offer = """{"status":"offer","trial_days":3,"trial_gb":10}"""
    @Volatile private var gate = CountDownLatch(0)
    @Volatile private var start: (claim: Boolean) -> MockResponse = { json(offer) }
    @Volatile private var common = """{"remarks":"bt","outboundTag":"block","protocol":["bittorrent"]}"""

    private fun json(body: String) = MockResponse().setBody(body)
    private fun active(sub: String) = json(
        """{"status":"active","subscription_url":"${server.url("/sub/$sub")}","subscription_name":"vv","support_enabled":true}"""
    )
    private fun claimOf(r: RecordedRequest) = JSONObject(r.body.clone().readUtf8()).getBoolean("claim")

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path == "/api/v1/start" -> { gate.await(10, TimeUnit.SECONDS); start(claimOf(request)) }
                    // Only values in the allow-list survive sanitising: "odd" is dropped.
                    path == "/api/v1/routing" -> json(
                        """{"version":3,"ru_direct":[{"remarks":"ru","outboundTag":"direct","domain":["geosite:category-ru"]}],
                           "common":[$common,{"remarks":"odd","outboundTag":"direct","domain":["geosite:unknown"]}]}"""
                    )
                    path.startsWith("/sub/") -> json(
                        "vless://2f4c8d1e-7a3b-4e6f-9d20-8b5a1c3e7f64@127.0.0.1:10001?type=tcp#Server-${path.last()}\n" +
                            "trojan://pw@127.0.0.1:10002?security=tls#Trojan-${path.last()}"
                    )
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        System.setProperty("backend.url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        gate.countDown()
        server.shutdown()
        if (savedUrl == null) System.clearProperty("backend.url") else System.setProperty("backend.url", savedUrl)
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }
    private fun waitChecked() = compose.waitUntil(10_000) { count(CHECKING) == 0 }
    private fun rules() = MmkvManager.decodeRoutingRulesets()?.map { it.remarks }
    private fun startClaims() = generateSequence { server.takeRequest(100, TimeUnit.MILLISECONDS) }
        .filter { it.path == "/api/v1/start" }.map(::claimOf).toList()

    @Test
    fun homeShowsNoticeForEachStatus() {
        val notices = listOf(
            "expired" to "Your subscription has expired",
            "limited" to "Traffic limit reached",
            "disabled" to "Account disabled",
            "rate_limited" to "Too many requests, try again later",
            "unavailable" to "Subscription unavailable",
            null to "Cannot reach the server",
            "active" to null,
        )
        gate = CountDownLatch(1)
        notices.forEach { (status, text) ->
            start = {
                if (status == null) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                else if (status == "active") active("a") else json("""{"status":"$status"}""")
            }
            launch().use {
                // The call is held until the gate opens: Home says it is checking meanwhile.
                if (gate.count > 0) compose.onNodeWithText(CHECKING).assertIsDisplayed().also { gate.countDown() }
                waitChecked()
                notices.mapNotNull { it.second }.forEach { assertEquals("$status: $it", if (it == text) 1 else 0, count(it)) }
            }
        }
    }

    @Test
    fun activeImportsItsSubscriptionAndDropsStaleOnes() {
        MmkvManager.encodeSubscription("blank", SubscriptionItem(remarks = "Blank", url = ""))
        start = { active("a") }
        launch().use {
            waitChecked()
            compose.onNodeWithText("Configs").performClick()
            waitFor("Server-a")
            compose.onNodeWithText("vv (2)").assertIsDisplayed()
            assertEquals(0, count("Blank (0)"))
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Support").assertIsDisplayed()
        }
        assertEquals(listOf(server.url("/sub/a").toString()), MmkvManager.decodeSubscriptions().map { it.subscription.url })

        // The account's URL changed: the old subscription and its servers go, the new one is imported.
        start = { active("b") }
        val result = runBlocking { MobileBackend.provision(app) }
        assertEquals(MobileBackend.Status.ACTIVE to 2, result.status to result.serversImported)
        assertEquals(listOf(server.url("/sub/b").toString()), MmkvManager.decodeSubscriptions().map { it.subscription.url })
        val remarks = MmkvManager.decodeServerList().mapNotNull { MmkvManager.decodeServerConfig(it)?.remarks }
        assertEquals(setOf("Server-b", "Trojan-b"), remarks.toSet())
    }

    @Test
    fun trialOfferDeclined() {
        launch().use {
            waitFor("Try the service free for 3 days with 10 GB of traffic.")
            compose.onNodeWithText("No thanks").performClick()
            compose.waitForIdle()
            assertEquals(0, count("Free trial"))
            assertEquals(0, count("Subscription unavailable"))
        }
        assertEquals(listOf(false), startClaims())
    }

    @Test
    fun routingAppliedOncePerVersionUnlessForcedAndFollowsRuDirect() {
        assertTrue(runBlocking { MobileBackend.syncRouting() })
        assertEquals(listOf("ru", "bt"), rules())

        common = """{"remarks":"quic","outboundTag":"block","port":"443","network":"udp"}"""
        assertFalse(runBlocking { MobileBackend.syncRouting() })
        assertEquals(listOf("ru", "bt"), rules())
        assertTrue(runBlocking { MobileBackend.syncRouting(force = true) })
        assertEquals(listOf("ru", "quic"), rules())

        launch().use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Russian sites directly").performClick()
            compose.waitUntil(10_000) { rules() == listOf("quic") }
        }
        assertFalse(MobileBackend.ruDirectEnabled)
    }

    private companion object {
        const val CHECKING = "Checking subscription…"
    }
}
