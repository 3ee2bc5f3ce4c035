package com.belvetec.ang.ui.link

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.QRCodeDecoder
import java.io.File
import java.time.Duration
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** stubs/backend/server.py, started once per test JVM. */
internal object StubBackend {
    val url: String by lazy {
        val p = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    fun post(path: String, vararg body: Pair<String, String>): JSONObject = OkHttpClient().newCall(
        Request.Builder().url(url + path).post(JSONObject(mapOf(*body)).toString().toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { JSONObject(it.body!!.string()) }
}

/** Runs the main looper, its clock advanced [stepMs] a round, until [done]. */
internal fun until(stepMs: Long = 0, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(20)
    }
}

internal fun ComposeTestRule.shows(text: String, stepMs: Long = 0) = until(stepMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val savedUrl = System.getProperty("backend.url")
    private val id = UUID.randomUUID().toString().take(8)

    @Before fun backend() { System.setProperty("backend.url", StubBackend.url) }
    private var screen: ActivityController<LinkActivity>? = null
    @After fun restore() { screen?.close(); System.setProperty("backend.url", savedUrl) }

    private fun open(device: String, code: String? = null): LinkActivity {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        val intent = Intent(app, LinkActivity::class.java).apply { code?.let { putExtra(LinkActivity.EXTRA_CODE, it) } }
        return Robolectric.buildActivity(LinkActivity::class.java, intent).setup().also { screen = it }.get()
    }

    private fun account(device: String) = StubBackend.post("/admin/account", "android_id" to device, "status" to "active")

    @Test fun issuedCodeGrantedByAnotherDeviceEndsScreen() {
        val activity = open("a-$id")
        compose.onNodeWithText("Get code").performClick()
        compose.shows("Waiting for the other device…")
        compose.onNodeWithText("Code expires in 5:00").assertExists()
        val grouped = SemanticsMatcher("code") { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("\\d{3} \\d{3}").matches(it.text) } }
        val code = compose.onNode(grouped).fetchSemanticsNode().config[SemanticsProperties.Text].single().text.replace(" ", "")
        account("b-$id")
        assertEquals("ok", StubBackend.post("/api/v1/link/grant", "android_id" to "b-$id", "code" to code).getString("status"))
        until(500) { compose.waitForIdle(); activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test fun claimedTrialEndsUnavailableAndALinkBringsTheNewAccount() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "m-$id")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.shows("Free trial")
        compose.onNodeWithText("Start 3-day trial").performClick()
        compose.shows("Subscription unavailable")
        compose.onNodeWithText("Free trial").assertDoesNotExist()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Support").assertDoesNotExist()
        compose.onNodeWithText("Link another device").performClick()
        // This device's code, granted by a device whose account has support: the link screen ends with RESULT_OK.
        val code = StubBackend.post("/api/v1/link/request", "android_id" to "m-$id").getString("code")
        StubBackend.post("/admin/account", "android_id" to "n-$id", "status" to "active", "support_enabled" to "true")
        StubBackend.post("/api/v1/link/grant", "android_id" to "n-$id", "code" to code)
        val shadow = shadowOf(main.get())
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        compose.shows("Support")
        main.close()
    }

    @Test fun badCodeShortDraftAndOfflineShowTheirMessages() {
        open("c-$id", code = "000000") // the link_code extra is granted at start
        compose.shows("Wrong or expired code")
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("12345")
        compose.onNodeWithText("Link that device").assertIsNotEnabled()
        System.setProperty("backend.url", savedUrl)
        field.performTextReplacement("123456")
        compose.onNodeWithText("Link that device").performClick()
        compose.shows("Cannot reach the server")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scannedPictureCodeIsGranted() {
        val code = StubBackend.post("/api/v1/link/request", "android_id" to "d-$id").getString("code")
        account("e-$id")
        val activity = open("e-$id")
        val picture = File(app.cacheDir, "qr.png")
        picture.outputStream().use { QRCodeDecoder.createQRCode(MobileBackend.joinQrPayload(code), 400)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("Scan QR code").performClick()
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        compose.shows("Device linked")
    }
}
