package com.belvetec.ang.ui.main

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.server.BaseServerActivity
import com.belvetec.ang.ui.server.ServerProxyChainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeTab() {
        compose.onNodeWithContentDescription("Connect").assertIsDisplayed()
        compose.onNodeWithText("Pick server").assertIsDisplayed()
        compose.onNodeWithText("No server selected").assertIsDisplayed()
        listOf("Home", "Configs", "Settings").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun addManuallyAndEditOpenTheTypesEditor() {
        val guid = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.PROXYCHAIN, remarks = "Chain"))
        compose.activityRule.scenario.recreate() // the list reloads on resume
        compose.onNodeWithText("Configs").performClick()
        compose.onNodeWithContentDescription("More Menu").performClick()
        compose.onNodeWithText("Add manually").performClick()
        compose.onNodeWithText("VLESS").performClick()
        val add = shadowOf(compose.activity).nextStartedActivity
        assertEquals(BaseServerActivity::class.java.name, add.component?.className)
        assertEquals(EConfigType.VLESS.value, add.getIntExtra("type", 0))

        compose.onNodeWithContentDescription("Edit").performClick()
        val edit = shadowOf(compose.activity).nextStartedActivity
        assertEquals(ServerProxyChainActivity::class.java.name, edit.component?.className)
        assertEquals(guid, edit.getStringExtra("guid"))
    }
}
