package com.belvetec.ang.ui.compose

import androidx.compose.ui.graphics.Color

/**
 * Brand colors, names and links used across the UI.
 */
object Brand {
    // ---- Wordmark ----
    val name = "vv"

    // ---- Accent and base palette ----
    val accent = Color(0xFFFFD23F)
    val background = Color(0xFF000000)
    val surface = Color(0xFF123A2F)
    val card = Color(0xFF102820)
    /**
     * Same hue as accent at 16% opacity, so it follows any change to accent.
     */
    val accentMuted = accent.copy(alpha = 0.16f)
    val onDark = Color(0xFFFFFFFF)
    val onDarkMuted = Color(0xFFA5A5A5)
    /**
     * Alpha byte 0x14 is 20 of 255, about 8% white over the dark background.
     */
    val divider = Color(0x14FFFFFF)

    // ---- Secondary palette ----
    val menu = Color(0xFF201F25)
    val badge = Color(0xFF272727)
    val ping = Color(0xFF00B994)
    /**
     * Shares the accent value, so recoloring accent also recolors the connected state.
     */
    val connected = accent
    val disconnected = Color(0xFF5A5A5A)

    // ---- About screen ----
    val backendUrl: String get() = System.getProperty("backend.url") ?: "https://m.vendor.example/proxyvv"
    val supportUrl = "https://t.me/support_example"
    val siteUrl = "https://app.vendor.example"

    // ---- Subscription group ----
    val subscriptionUrl = ""
    val subscriptionName = "vv"
}
