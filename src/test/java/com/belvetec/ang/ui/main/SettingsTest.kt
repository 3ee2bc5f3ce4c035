package com.belvetec.ang.ui.main

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.graphics.toArgb
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.ui.compose.ThemeManager
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val routingRequests = AtomicInteger()
    private val backend = MockWebServer()

    /** Before the activity starts: a backend offering a trial; once claimed, active with support on. */
    private val backendRule = object : ExternalResource() {
        override fun before() {
            backend.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                    when (request.path) {
                        "/api/v1/start" -> if ("\"claim\":true" in request.body.readUtf8())
                            """{"status":"active","subscription_url":"${backend.url("/sub")}","support_enabled":true}"""
                        else """{"status":"offer","trial_days":3}"""
                        "/api/v1/routing" -> """{"version":${routingRequests.incrementAndGet()}}"""
                        else -> ""
                    },
                )
            }
            System.setProperty("backend.url", backend.url("/").toString().trimEnd('/'))
            Settings.Secure.putString(ApplicationProvider.getApplicationContext<Application>().contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        }

        override fun after() {
            System.setProperty("backend.url", "http://127.0.0.1:9")
            backend.shutdown()
            ThemeManager.setThemeMode("2")
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backendRule).around(compose)
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun tabsSupportEntryAndRuDirect() {
        tap("Configs")
        compose.onNodeWithText("Ping all").assertIsDisplayed()
        tap("Home")
        compose.onNodeWithText("Pick server").assertIsDisplayed()
        tap("Settings")
        assertTrue(compose.waitFor(10_000) { vm.uiState.value.trialOffer != null })
        compose.onNodeWithText("Link another device").assertIsDisplayed()
        compose.onNodeWithText("Support").assertDoesNotExist()
        tap("Start 3-day trial")
        assertTrue(compose.waitFor(10_000) { vm.uiState.value.supportEnabled })
        compose.onNodeWithText("Support").assertIsDisplayed()

        assertTrue(compose.waitFor(10_000) { routingRequests.get() == 1 })
        tap("Russian sites directly")
        assertFalse(MobileBackend.ruDirectEnabled)
        compose.onAllNodes(isToggleable())[0].assertIsOff()
        assertTrue(compose.waitFor(10_000) { routingRequests.get() == 2 })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lightModeIsStoredAndAppliedWithAndWithoutDynamicColour() {
        tap("Settings")
        assertEquals(0xFF000000.toInt(), backgroundPixel())
        tap("Light")
        assertEquals("1", MmkvManager.decodeSettingsString("pref_ui_mode_night"))
        assertEquals(Brand.surface.toArgb(), backgroundPixel())
        tap("Dynamic colour")
        assertEquals(Brand.surface.toArgb(), backgroundPixel())
    }

    /** A pixel of the screen's empty background, below the settings and above the tab bar. */
    private fun backgroundPixel(): Int {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap.getPixel(view.width / 2, view.height * 4 / 5)
    }
}
