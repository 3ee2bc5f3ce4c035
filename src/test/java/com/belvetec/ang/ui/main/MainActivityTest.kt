package com.belvetec.ang.ui.main

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
