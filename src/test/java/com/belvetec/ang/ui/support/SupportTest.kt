/*
 * Tests SupportActivity and its SupportViewModel against StubBackend. setUp gives the device a
 * fresh random ANDROID_ID and points the backend.url property at the stub, so each test starts
 * with an empty conversation. Support replies are posted through the admin reply path and user
 * messages through the send path. The tests then check paging, order, layout, draft handling and
 * polling. The activity controller is kept so that restore can close it and put back the property
 * value held before the test.
 */
package com.belvetec.ang.ui.support

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.ui.link.StubBackend
import com.belvetec.ang.ui.link.shows
import com.belvetec.ang.ui.link.until
import com.belvetec.ang.ui.main.waitFor
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = "s-" + UUID.randomUUID()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val savedUrl = System.getProperty("backend.url")

    @Before fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        System.setProperty("backend.url", StubBackend.url)
    }
    private var screen: ActivityController<SupportActivity>? = null
    @After fun restore() { screen?.close(); System.setProperty("backend.url", savedUrl) }

    private fun open() = Robolectric.buildActivity(SupportActivity::class.java).setup().also { screen = it }.get()
    private fun reply(text: String) = StubBackend.post("/admin/support/reply", "android_id" to device, "text" to text)
    /**
     * Bounds in root coordinates, used to compare where message bubbles sit.
     */
    private fun bounds(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot

    @Test fun loadsNewestPageInOrderAndPrependsOlderAtTop() {
        (1..35).forEach { if (it % 5 == 0) reply("m$it") else StubBackend.post("/api/v1/support/send", "android_id" to device, "text" to "m$it") }
        val vm = ViewModelProvider(open())[SupportViewModel::class.java]
        compose.shows("m35")
        // The first load holds the newest 30, m6 through m35, with the oldest first.
        assertEquals((6..35).map { "m$it" }, vm.uiState.value.messages.map { it.text })
        val support = bounds("m35")
        val user = bounds("m34")
        // m34 sits above m35, and the support bubble starts further left than the user's.
        assertTrue(user.top < support.top && support.left < user.left)
        // A "Support" label must sit above the reply, aligned with its left edge.
        assertTrue(compose.onAllNodesWithText("Support").fetchSemanticsNodes().any { it.boundsInRoot.left == support.left && it.boundsInRoot.bottom <= support.top })
        // Scrolling to the top loads the older page, and the five remaining messages, m1 through
        // m5, must land in front.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        until { vm.uiState.value.messages.size == 35 }
        assertEquals((1..35).map { "m$it" }, vm.uiState.value.messages.map { it.text })
    }

    @Test fun sendAppendsClearsDraftAndPollBringsReplyAndShowsAMessageOnce() {
        val vm = ViewModelProvider(open())[SupportViewModel::class.java]
        compose.shows("No messages yet")
        val send = compose.onNodeWithContentDescription("Send")
        val field = compose.onNode(hasSetTextAction())
        // Send stays disabled for a blank or whitespace-only draft. The sent text is then expected
        // trimmed, with the field emptied.
        send.assertIsNotEnabled()
        field.performTextReplacement("   ")
        send.assertIsNotEnabled()
        field.performTextReplacement("  hello  ")
        send.performClick()
        compose.shows("hello")
        field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        reply("hi from support")
        compose.shows("hi from support", stepMs = 1000)
        // Sent while a poll is due: the poll, after the id held before the send, also returns it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        vm.send("again")
        // Busy-waits on the backend itself until the send is stored there.
        while (runBlocking { MobileBackend.supportMessages(app) }!!.messages.none { it.text == "again" }) Thread.sleep(20)
        compose.waitFor(1000) { false }
        // "again" must appear only once, and in send order.
        assertEquals(listOf("hello", "hi from support", "again"), vm.uiState.value.messages.map { it.text })
        // A reply that came just before a send is still brought by the next poll, in its place.
        reply("late")
        vm.send("last")
        compose.shows("last")
        compose.shows("late", stepMs = 1000)
        // "last" appears on screen first, yet "late" must end up before it.
        assertEquals(listOf("hello", "hi from support", "again", "late", "last"), vm.uiState.value.messages.map { it.text })
    }

    @Test fun failingBackendShowsOfflineNotice() {
        // Puts back the URL held before setUp, which the test expects to fail to load.
        System.setProperty("backend.url", savedUrl)
        open()
        compose.shows("Support is offline. Check your connection.")
    }
}
