/*
 * Builds the home screen as a stateless Compose layout: the caller passes connection state, texts
 * and backend status along with three callbacks, and every tap is forwarded to one of those
 * callbacks without keeping local state. HomeTab stacks a fixed-size icon, the power button, a
 * tappable status line, an optional subscription notice and the server card in a centered column.
 * Two weighted spacers split the leftover height, so the button and status line float between the
 * icon and the bottom cards. Each private helper takes only the slice of state it draws.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.R
import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.ui.compose.Brand

/**
 * Home: app icon, large power button, a status hint that doubles as the latency
 * test action, the subscription notice and the selected-server card.
 */
@Composable
fun HomeTab(
    isRunning: Boolean,
    statusText: String,
    serverName: String,
    backendStatus: MobileBackend.Status?,
    backendChecking: Boolean,
    onToggle: () -> Unit,
    onTestPing: () -> Unit,
    onPickServer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(20.dp))

        // App icon as the hero.
        Image(
            painter = painterResource(R.mipmap.ic_launcher_foreground),
            contentDescription = Brand.name,
            modifier = Modifier.size(168.dp),
        )

        // This and the later weight(1f) spacer share the free height equally, while the
        // fixed-height spacers keep their set sizes.
        Spacer(Modifier.weight(1f))

        PowerButton(isRunning = isRunning, onToggle = onToggle)

        Spacer(Modifier.height(18.dp))

        // Tapping the status hint triggers the latency test.
        Text(
            text = statusText,
            color = Brand.onDarkMuted,
            fontSize = 13.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onTestPing)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )

        Spacer(Modifier.weight(1f))

        // The notice can emit nothing, in which case the server card follows the weighted spacer
        // directly.
        SubscriptionNotice(status = backendStatus, checking = backendChecking)
        SelectedServerCard(serverName = serverName, onClick = onPickServer)

        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun PowerButton(isRunning: Boolean, onToggle: () -> Unit) {
    // The border color fades over 350 ms whenever isRunning flips, instead of jumping between the
    // two colors.
    val ring by animateColorAsState(
        targetValue = if (isRunning) Brand.accent else Brand.disconnected,
        animationSpec = tween(durationMillis = 350),
        label = "ring",
    )
    // The spoken label names the action a tap will perform, so it says disconnect while running
    // and connect while stopped.
    val actionText = stringResource(
        if (isRunning) R.string.home_action_disconnect else R.string.home_action_connect,
    )
    // Clip comes before background and clickable so both the fill and the touch ripple stay inside
    // the circle.
    Box(
        modifier = Modifier
            .size(176.dp)
            .clip(CircleShape)
            .background(Brand.card)
            .border(1.5.dp, ring, CircleShape)
            .clickable(onClick = onToggle)
            .semantics(mergeDescendants = false) {
                // This overrides the visible content for accessibility, so while running it
                // announces the action rather than the connected text.
                contentDescription = actionText
            },
        contentAlignment = Alignment.Center,
    ) {
        if (isRunning) {
            Text(
                text = stringResource(R.string.home_state_connected),
                color = Brand.accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )
        } else {
            // The icon gets no description of its own because the enclosing Box already carries
            // the action label.
            Icon(
                painter = painterResource(R.drawable.ic_power_48dp),
                contentDescription = null,
                tint = Brand.onDarkMuted,
                modifier = Modifier.size(52.dp),
            )
        }
    }
}

@Composable
private fun SubscriptionNotice(status: MobileBackend.Status?, checking: Boolean) {
    // Checking wins over any status, so checking with EXPIRED still shows backend_checking. A null
    // or ACTIVE status gives null, and the elvis return leaves without drawing anything. Any
    // status not listed falls through to the network error text.
    val message = when {
        checking -> R.string.backend_checking
        status == null || status == MobileBackend.Status.ACTIVE -> null
        status == MobileBackend.Status.EXPIRED -> R.string.backend_expired
        status == MobileBackend.Status.LIMITED -> R.string.backend_limited
        status == MobileBackend.Status.DISABLED -> R.string.backend_disabled
        status == MobileBackend.Status.RATE_LIMITED -> R.string.backend_rate_limited
        status == MobileBackend.Status.UNAVAILABLE -> R.string.backend_unavailable
        else -> R.string.backend_network_error
    } ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.card)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(message),
            color = if (checking) Brand.onDarkMuted else Brand.onDark,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun SelectedServerCard(serverName: String, onClick: () -> Unit) {
    // ifBlank treats empty or whitespace-only names as unset, so a name of "  " shows the
    // placeholder string.
    val name = serverName.ifBlank { stringResource(R.string.home_no_server) }
    val pickServerText = stringResource(R.string.home_pick_server)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics(mergeDescendants = false) {
                // The label and name are merged into one description, such as the pick text, then
                // a colon, then the name, so a screen reader reads both at once.
                contentDescription = "$pickServerText: $name"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = pickServerText,
                color = Brand.onDarkMuted,
                fontSize = 11.sp,
            )
            Text(
                text = name,
                color = if (serverName.isBlank()) Brand.onDarkMuted else Brand.onDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
            )
        }
        // The weighted column fills the width, which pushes this chevron to the end of the row.
        Text("›", color = Brand.onDarkMuted, fontSize = 20.sp)
    }
}
