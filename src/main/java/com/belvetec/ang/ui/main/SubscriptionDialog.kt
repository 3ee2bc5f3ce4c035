/*
 * Shows a dialog for adding or editing a subscription. Each field is seeded from the passed item,
 * or from a default SubscriptionItem when adding. On confirm, the edited values are copied back
 * onto that base item and passed to onSave. Remarks and URL always show; the other settings sit in
 * a section that ExpandRow collapses or expands, and SwitchRow renders the two boolean settings.
 * State is kept with rememberSaveable, so edits and the expanded flag survive configuration
 * changes such as rotation.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.ui.compose.AppDialog
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.ui.compose.dialogFieldColors

/**
 * Add/edit subscription dialog. The required fields (remarks + URL) sit up top; the
 * optional settings (enabled, auto update, interval, user-agent, filter) are tucked
 * under an expandable "More settings" row.
 */
@Composable
fun SubscriptionDialog(
    subscription: SubscriptionItem?,
    onSave: (SubscriptionItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // Saving uses base.copy, so on edit any SubscriptionItem fields this dialog does not touch
    // keep their existing values.
    val base = subscription ?: SubscriptionItem()
    var remarks by rememberSaveable { mutableStateOf(base.remarks) }
    var url by rememberSaveable { mutableStateOf(base.url) }
    var enabled by rememberSaveable { mutableStateOf(base.enabled) }
    var autoUpdate by rememberSaveable { mutableStateOf(base.autoUpdate) }
    // The interval is held as text so the field can be empty or half-typed. It is parsed only when
    // the user saves.
    var updateInterval by rememberSaveable { mutableStateOf(base.updateInterval.toString()) }
    // A null userAgent or filter is shown as empty text, and on save a blank value becomes null
    // again, so an untouched empty field stays null.
    var userAgent by rememberSaveable { mutableStateOf(base.userAgent ?: "") }
    var filter by rememberSaveable { mutableStateOf(base.filter ?: "") }
    // The advanced section starts collapsed whenever the dialog is newly composed.
    var advanced by rememberSaveable { mutableStateOf(false) }
    val scroll = rememberScrollState()

    // Save is enabled only when remarks and URL are non-blank, so their trimmed values are never
    // empty. The interval is parsed with a floor of 15 and a fallback of 1440. For example, "5"
    // saves 15, "60" saves 60, and "" saves 1440. A digit string too long for a Long also fails
    // toLongOrNull and saves 1440.
    AppDialog(
        title = stringResource(if (subscription == null) R.string.sub_add_title else R.string.sub_edit_title),
        confirmText = stringResource(R.string.action_save),
        onConfirm = {
            onSave(
                base.copy(
                    remarks = remarks.trim(),
                    url = url.trim(),
                    enabled = enabled,
                    autoUpdate = autoUpdate,
                    updateInterval = updateInterval.toLongOrNull()?.coerceAtLeast(15L) ?: 1440L,
                    filter = filter.trim().ifBlank { null },
                    userAgent = userAgent.trim().ifBlank { null },
                )
            )
        },
        confirmEnabled = remarks.isNotBlank() && url.isNotBlank(),
        onDismiss = onDismiss,
        dismissText = stringResource(R.string.action_cancel),
    ) {
        // The content scrolls so the expanded section stays reachable when the dialog is taller
        // than the screen.
        Column(modifier = Modifier.verticalScroll(scroll)) {
            OutlinedTextField(
                value = remarks,
                onValueChange = { remarks = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.sub_setting_remarks)) },
                singleLine = true,
                colors = dialogFieldColors(),
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.sub_setting_url)) },
                maxLines = 4,
                colors = dialogFieldColors(),
            )

            // "More settings" disclosure — collapsed by default.
            Spacer(Modifier.height(4.dp))
            // Each tap flips advanced, and AnimatedVisibility animates the section in or out
            // instead of removing it abruptly.
            ExpandRow(expanded = advanced, onToggle = { advanced = !advanced })
            AnimatedVisibility(visible = advanced) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SwitchRow(
                        title = stringResource(R.string.sub_setting_enable),
                        checked = enabled,
                        onChange = { enabled = it },
                    )
                    SwitchRow(
                        title = stringResource(R.string.sub_auto_update),
                        checked = autoUpdate,
                        onChange = { autoUpdate = it },
                    )
                    // Turning auto update off hides the interval field but keeps its text in
                    // state. The parsed interval is still saved with autoUpdate false.
                    if (autoUpdate) {
                        // onValueChange strips every non-digit, so pasting "1h30" leaves "130" and
                        // a minus sign can never be entered. The number keyboard type is only a
                        // hint to the input method.
                        OutlinedTextField(
                            value = updateInterval,
                            onValueChange = { updateInterval = it.filter { ch -> ch.isDigit() } },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.sub_update_interval)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            colors = dialogFieldColors(),
                        )
                    }
                    // On save the user agent is trimmed, and whitespace-only input is stored as
                    // null.
                    OutlinedTextField(
                        value = userAgent,
                        onValueChange = { userAgent = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.sub_user_agent)) },
                        singleLine = true,
                        colors = dialogFieldColors(),
                    )
                    // The filter follows the same rule: trimmed, and null if blank.
                    OutlinedTextField(
                        value = filter,
                        onValueChange = { filter = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.sub_setting_filter)) },
                        singleLine = true,
                        colors = dialogFieldColors(),
                    )
                }
            }
        }
    }
}

/**
 * Toggle row for the optional section. The whole rounded row is clickable, and the clip is applied
 * before clickable so the ripple matches the rounded shape.
 */
@Composable
private fun ExpandRow(expanded: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onToggle)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.sub_more_settings),
            modifier = Modifier.weight(1f),
            color = Brand.onDarkMuted,
            fontSize = 13.sp,
        )
        // The chevron turns 180 degrees when expanded. It has no content description because the
        // text beside it already labels the row.
        Icon(
            painter = painterResource(R.drawable.ic_expand_more_24dp),
            contentDescription = null,
            modifier = Modifier.size(20.dp).rotate(if (expanded) 180f else 0f),
            tint = Brand.onDarkMuted,
        )
    }
}

/**
 * Row holding a label and a switch. It keeps no state of its own: tapping the row calls onChange
 * with the opposite of checked, and the switch reports its new value, so the caller's state
 * decides what is shown.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { onChange(!checked) }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Brand.onDark,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
        )
        // scale only changes how the switch is drawn, not its measured layout size, so the row
        // keeps the full-size switch's space.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.scale(0.8f),
            colors = SwitchDefaults.colors(
                checkedThumbColor = Brand.background,
                checkedTrackColor = Brand.accent,
                uncheckedThumbColor = Brand.onDarkMuted,
                uncheckedTrackColor = Brand.surface,
            ),
        )
    }
}
