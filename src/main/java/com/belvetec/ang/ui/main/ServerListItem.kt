/*
 * Draws one server card from a ServerRowUiModel and sends every tap to ServerRowActions with the
 * row's guid. A tap on the card selects it. The icons also pass the profile, except remove, which
 * passes the remarks. Selection changes the background, the border and the title colour together.
 * The grid flag only moves the icon row: beside the text in a list, or on its own right-aligned
 * row beneath the text in a grid.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.Brand

/** The server card: tap selects; icons edit, share, open more options and remove. [grid] stacks the icons below. */
@Composable
fun ServerListItem(item: ServerRowUiModel, selected: Boolean, grid: Boolean, actions: ServerRowActions) {
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters. The outer padding spaces cards apart outside the tappable area, and
    // clip comes before background so the fill is rounded. Clickable comes before the inner
    // padding, so the padded area also selects the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .clip(shape)
            .background(if (selected) Brand.accentMuted else Brand.card)
            .border(1.dp, if (selected) Brand.accent else Brand.divider, shape)
            .clickable { actions.onSelect(item.guid) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Circular badge that shows the subscription initial as given, at a fixed 26 dp.
            Box(
                Modifier.size(26.dp).clip(CircleShape).background(Brand.badge),
                contentAlignment = Alignment.Center,
            ) { Text(item.subscriptionInitial, color = Brand.onDark, fontSize = 12.sp) }
            // Weight 1 lets the text column take all width left after the badge, the delay and any
            // inline icons, so a long remark ellipsizes instead of pushing the icons off the card.
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    item.remarks, color = if (selected) Brand.accent else Brand.onDark, fontSize = 15.sp,
                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(item.description, color = Brand.onDarkMuted, fontSize = 12.sp, maxLines = 1)
                Text(item.protocolDescription, color = Brand.onDarkMuted, fontSize = 11.sp, maxLines = 1)
            }
            // Zero means no test result and shows nothing. A positive value shows the
            // milliseconds, so 120 gives the formatted delay string with 120. A negative value
            // shows the failure text in the muted colour.
            val delay = item.testDelayMillis
            if (delay != 0L) {
                Text(
                    if (delay > 0) stringResource(R.string.server_delay_ms, delay) else stringResource(R.string.server_delay_failed),
                    color = if (delay > 0) Brand.ping else Brand.onDarkMuted, fontSize = 12.sp,
                )
            }
            // Exactly one of this call and the grid row below runs, so the icons are never drawn
            // twice.
            if (!grid) CardIcons(item, actions)
        }
        if (grid) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { CardIcons(item, actions) }
    }
}

/**
 * Emits four buttons straight into the enclosing Row, either the text row or the trailing grid
 * row, without adding a container of its own.
 */
@Composable
private fun CardIcons(item: ServerRowUiModel, actions: ServerRowActions) {
    CardIcon(R.drawable.ic_settings_24dp, R.string.acc_edit) { actions.onEdit(item.guid, item.profile) }
    CardIcon(R.drawable.ic_send_24dp, R.string.acc_share) { actions.onShare(item.guid, item.profile) }
    CardIcon(R.drawable.ic_more, R.string.acc_more) { actions.onMore(item.guid, item.profile) }
    // Remove is the only action that gets the display name instead of the profile.
    CardIcon(R.drawable.ic_delete_24dp, R.string.acc_delete) { actions.onRemove(item.guid, item.remarks) }
}

@Composable
private fun CardIcon(icon: Int, label: Int, onClick: () -> Unit) {
    // Compact 32 dp target with an 18 dp glyph. The label resource doubles as the icon's content
    // description.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(painterResource(icon), contentDescription = stringResource(label), tint = Brand.onDarkMuted, modifier = Modifier.size(18.dp))
    }
}
