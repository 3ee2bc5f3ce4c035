/*
 * Drives MainActivity under Robolectric through the subscription features of its Configs tab, with
 * a MockWebServer serving as the subscription host. Every response has a Base64 body of two share
 * links plus a Subscription-Userinfo header, so one fetch should yield two servers and a line for
 * traffic and expiry. The tests seed and inspect storage through MmkvManager and move time forward
 * by idling the main Looper. They read toasts through ShadowToast, so a toast wait must also idle
 * the Looper or posted toasts never appear. The server is shut down after each test.
 */
package com.belvetec.ang.ui.main

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.subscription.SubscriptionsActivity
import com.belvetec.ang.util.Utils
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    /**
     * An empty rule, because the tests launch their activities themselves through ActivityScenario
     * or Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    /**
     * The two share links that every mock response carries; the export test expects exactly this
     * text back from the clipboard.
     */
    private val links = listOf("vless://id1@1.1.1.1:443?encryption=none&type=tcp#Alpha", "trojan://pw@2.2.2.2:443?security=tls&type=tcp#Beta")

    @After fun stop() = server.shutdown()

    /**
     * The body is the links joined by newlines, then Base64-encoded. Upload and download are
     * 1073741824 bytes each, so 2 GiB of the 10737418240 total is used, which the first test
     * expects to see as "2.0 GB of 10.0 GB".
     */
    private fun subResponse(expire: Long) = MockResponse().setBody(Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray()))
        .setHeader("Subscription-Userinfo", "upload=1073741824; download=1073741824; total=10737418240; expire=$expire")

    /**
     * Opens MainActivity and switches to the Configs tab, where the subscription groups are
     * listed.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { compose.onNodeWithText("Configs").performClick() }

    /**
     * Idles the main Looper on every poll so that toasts posted by background work are delivered;
     * gives up after 5 s.
     */
    private fun waitToast(text: String) = compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }

    /**
     * Waits for text that appears only after an asynchronous update, rather than asserting at
     * once.
     */
    private fun waitText(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun addThenUpdateShowsServersTrafficAndExpiry() {
        // Two responses are queued: one for the automatic update and one for the button. The
        // expiry is 60 s short of ten days from now, yet "Days left: 10" is expected, so a partial
        // day must count as a whole one.
        repeat(2) { server.enqueue(subResponse(System.currentTimeMillis() / 1000 + 10 * 86400 - 60)) }
        launch()
        compose.onNodeWithContentDescription("More Menu").performClick()
        compose.onNodeWithText("Add subscription").performClick()
        // The test expects Save to stay disabled until both the name and the URL are filled in.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Name").performTextInput("Sub A")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Subscription URL").performTextInput(server.url("/sub").toString())
        compose.onNodeWithText("Save").performClick()
        // The count in brackets is the group's server count. It is zero right after saving, and
        // the request count shows that saving alone fetched nothing.
        compose.onNodeWithText("Sub A (0)").assertIsDisplayed()
        assertEquals(0, server.requestCount)
        // A fresh subscription updates itself after 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitText("Sub A (2)")
        listOf("Alpha", "Beta", "2.0 GB of 10.0 GB", "Days left: 10").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        waitToast("2 configs updated")
        // Cleared so the next wait cannot pass on the toast already shown, which has the same
        // text.
        ShadowToast.reset()
        compose.onNodeWithContentDescription("Update subscription").performClick()
        waitToast("2 configs updated")
        // One request came from the automatic update and one from the button.
        assertEquals(2, server.requestCount)
    }

    @Test fun autoUpdateFetchesDueOnesAndUpdatesRunningTogetherKeepServersOnce() {
        // Sixteen minutes old, which is past A's updateInterval of 15, so the test expects A alone
        // to be due. B has autoUpdate off.
        val old = System.currentTimeMillis() - 16 * 60_000
        MmkvManager.encodeSubscription("a", SubscriptionItem("A", server.url("/a").toString(), addedTime = 1, lastUpdated = old, autoUpdate = true, updateInterval = 15))
        MmkvManager.encodeSubscription("b", SubscriptionItem("B", server.url("/b").toString(), addedTime = 2, lastUpdated = old))
        var pair: CyclicBarrier? = null
        server.dispatcher = object : Dispatcher() {
            // While pair is null, every request is answered at once. Once pair is a barrier of
            // two, each request waits up to 5 s for a second one to arrive, so overlapping fetches
            // return together.
            override fun dispatch(request: RecordedRequest) = subResponse(0).also { pair?.await(5, TimeUnit.SECONDS) }
        }
        launch()
        // Moves time forward a minute so the auto-update check gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        waitText("A (2)")
        // Drains the recorded requests in order; the only one must be A's.
        assertEquals(listOf("/a"), List(server.requestCount) { server.takeRequest().path })
        // Two update-alls at once: their fetches of each subscription answer together.
        pair = CyclicBarrier(2)
        // Two taps on the first update button start two update-all runs that overlap.
        repeat(2) { compose.onAllNodesWithContentDescription("Update subscription")[0].performClick() }
        // Each run ends with its own toast, so two toasts mean both runs finished.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.shownToastCount() == 2 }
        val order = MmkvManager.decodeServerList()
        // No guid may be listed twice, and each subscription must keep exactly its two servers, so
        // overlapping runs must replace servers rather than add to them.
        assertEquals(order.distinct(), order)
        assertEquals(mapOf("a" to 2, "b" to 2), order.groupingBy { MmkvManager.decodeServerConfig(it)!!.subscriptionId }.eachCount())
    }

    @Test fun disabledSubscriptionIsSkipped() {
        // The two subscriptions differ only in name, URL and addedTime. Only one response is
        // queued, for the enabled one.
        val on = SubscriptionItem("On", server.url("/on").toString(), addedTime = 1, lastUpdated = 1)
        val off = on.copy(remarks = "Off", url = server.url("/off").toString(), addedTime = 2)
        MmkvManager.encodeSubscription("on", on)
        MmkvManager.encodeSubscription("off", off)
        server.enqueue(subResponse(0))
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Subscriptions").performClick()
        // Robolectric records started activities without launching them, so the intent is taken
        // here and the activity is built by hand below.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        compose.onNodeWithText("Configs").performClick()
        val subs = Robolectric.buildActivity(SubscriptionsActivity::class.java, intent).setup()
        // Toggling the second switch must store "off" with nothing changed but its enabled flag.
        compose.onAllNodes(isToggleable())[1].performClick()
        assertEquals(off.copy(enabled = false), MmkvManager.decodeSubscription("off"))
        subs.pause().stop().destroy()
        compose.onAllNodesWithContentDescription("Update subscription")[0].performClick()
        // The 2 configs come from "on" alone; "off" must be counted as skipped, not failed.
        waitToast("2 configs received. Subscriptions: 1 updated, 0 failed, 1 skipped")
        assertEquals(listOf("/on"), List(server.requestCount) { server.takeRequest().path })
        waitText("On (2)")
    }

    @Test fun groupMenuEditKeepsOtherFieldsAndExportCopiesTheGroup() {
        // Every field is set, so the equality check after the edit proves that renaming carries
        // all the other fields over.
        val item = SubscriptionItem("Old", "https://sub.example/x", addedTime = 5, lastUpdated = 7, autoUpdate = true,
            updateInterval = 60, userAgent = "ua/1", filter = "A", usedTraffic = 1, totalTraffic = 2, expireAt = 3)
        MmkvManager.encodeSubscription("s1", item)
        MmkvManager.encodeSubscription("s2", item.copy(remarks = "Other", addedTime = 6))
        // s1 gets the two links and s2 gets one socks server, so the export has to pick out a
        // single group.
        links.forEach { MmkvManager.encodeServerConfig("", AngConfigManager.parseShareLink(it, "s1")!!) }
        MmkvManager.encodeServerConfig("", AngConfigManager.parseShareLink("socks://3.3.3.3:1080#C", "s2")!!)
        launch()
        // The first menu belongs to s1, the group added earlier, as the assertion on s1 below
        // confirms.
        compose.onAllNodesWithContentDescription("More")[0].performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Name").performTextReplacement("New")
        compose.onNodeWithText("Save").performClick()
        assertEquals(item.copy(remarks = "New"), MmkvManager.decodeSubscription("s1"))
        compose.onNodeWithText("New (2)").assertIsDisplayed()

        compose.onAllNodesWithContentDescription("More")[0].performClick()
        compose.onNodeWithText("Export").performClick()
        waitToast("2 configs copied to the clipboard")
        // The clipboard must hold the original links exactly: parsing and sharing must round-trip
        // them, and s2's server must be left out.
        assertEquals(links.joinToString("\n"), Utils.getClipboard(ApplicationProvider.getApplicationContext()))
    }
}
