/*
 * Draws the linking screen entirely from the view model's UI state. LinkScreen collects that
 * state, keeps the typed code in local saveable state and passes both to two cards in a scrolling
 * column. ShowCodeCard shows either a spinner, the issued code with an optional QR and a
 * countdown, or an error line, plus a button that calls issueCode. GrantCard takes a code from the
 * scan callback or the text field, shows at most one status message chosen by priority, and calls
 * grantCode once the draft is full length. Card and PrimaryButton give both cards the same rounded
 * containers and full-width tap targets.
 */
package com.belvetec.ang.ui.link

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.Brand

/**
 * Cross-device subscription linking. Two mirrored flows on one screen:
 *
 * - "Show a code": a 6-digit code, with a QR image when available, that another device
 *   can grant while this screen waits.
 * - "Enter a code": the other direction — redeem a code shown elsewhere to receive that
 *   account's subscription on this device.
 */
@Composable
fun LinkScreen(
    viewModel: LinkViewModel,
    onBackClick: () -> Unit,
    onEntered: () -> Unit,
    onScanClick: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up once the screen is visible again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Saveable state keeps a half-typed code across configuration changes and process recreation.
    // The submit lambda reads it but never clears it, so the digits stay in the field after a
    // grant attempt.
    var draft by rememberSaveable { mutableStateOf("") }

    // Once the code has been entered, hand off to the regular post-entry flow.
    LaunchedEffect(state.entered) {
        // The effect restarts only when entered changes. It also runs on first composition, so a
        // state that is already entered calls onEntered at once.
        if (state.entered) onEntered()
    }

    Scaffold(topBar = {
        AppTopBar(title = stringResource(R.string.title_link_device), onBackClick = onBackClick)
    }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(12.dp))
            ShowCodeCard(state = state, onIssue = viewModel::issueCode)
            Spacer(Modifier.height(16.dp))
            // The filter runs before the take. For example, pasting "12 34-567" becomes "1234567"
            // and then "123456", and "9a8" becomes "98". The submit lambda passes the draft
            // unchanged.
            GrantCard(
                state = state,
                draft = draft,
                // Keep digits only, at most six of them.
                onDraftChange = { value -> draft = value.filter { it.isDigit() }.take(LinkViewModel.CODE_LENGTH) },
                onScanClick = onScanClick,
                onSubmit = { viewModel.grantCode(draft) },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun ShowCodeCard(state: LinkViewModel.UiState, onIssue: () -> Unit) {
    Card {
        Text(
            text = stringResource(R.string.link_show_title),
            color = Brand.onDark,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.link_show_hint),
            color = Brand.onDarkMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(14.dp))
        // Branch order decides what is shown. Issuing wins over an existing code, so asking again
        // hides the old code behind the spinner. The error text appears only when no code is held,
        // so a failed re-issue keeps the previous code on screen.
        if (state.issuing) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = Brand.accent)
            }
        } else if (state.code.isNotEmpty()) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The value is copied to a local so the null check can smart-cast it. The Android
                // bitmap is converted for Compose and drawn without a content description.
                val qr = state.qr
                if (qr != null) {
                    Image(
                        bitmap = qr.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .size(200.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                    Spacer(Modifier.height(14.dp))
                }
                Text(
                    text = state.code.chunked(3).joinToString(" "),
                    color = Brand.onDark,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Light,
                )
                Spacer(Modifier.height(6.dp))
                // Splits the remaining seconds into minutes and seconds. For example, 125 gives 2
                // and 5, and the string resource decides any zero padding.
                Text(
                    text = stringResource(
                        R.string.link_code_expires_in,
                        state.secondsLeft / 60,
                        state.secondsLeft % 60,
                    ),
                    color = Brand.onDarkMuted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.link_waiting),
                    color = Brand.accent,
                    fontSize = 12.sp,
                )
            }
        } else if (state.issueError) {
            Text(
                text = stringResource(R.string.link_issue_error),
                color = Brand.onDarkMuted,
                fontSize = 13.sp,
            )
        }
        // The button is hidden only while issuing. Its label changes to the "again" text once any
        // code is held, and both labels call the same onIssue.
        if (!state.issuing) {
            Spacer(Modifier.height(14.dp))
            PrimaryButton(
                text = stringResource(
                    if (state.code.isEmpty()) R.string.link_get_code else R.string.link_get_code_again
                ),
                onClick = onIssue,
            )
        }
    }
}

@Composable
private fun GrantCard(
    state: LinkViewModel.UiState,
    draft: String,
    onDraftChange: (String) -> Unit,
    onScanClick: () -> Unit,
    onSubmit: () -> Unit,
) {
    Card {
        Text(
            text = stringResource(R.string.link_enter_title),
            color = Brand.onDark,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.link_enter_hint),
            color = Brand.onDarkMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(14.dp))
        // The scan button is disabled only while a grant is in flight. Unlike the submit button,
        // it does not depend on the draft's length.
        PrimaryButton(
            text = stringResource(R.string.link_scan_action),
            enabled = !state.granting,
            onClick = onScanClick,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            text = stringResource(R.string.link_enter_manual),
            color = Brand.onDarkMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // The NumberPassword keyboard type asks for a digit pad, but no visual transformation is
        // set, so typed digits are shown in plain text. The placeholder is a fixed string of dots
        // that is not derived from CODE_LENGTH.
        OutlinedTextField(
            value = draft,
            onValueChange = onDraftChange,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            placeholder = { Text("••••••") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Brand.onDark,
                unfocusedTextColor = Brand.onDark,
                cursorColor = Brand.accent,
                focusedBorderColor = Brand.accent,
                unfocusedBorderColor = Brand.divider,
            ),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        // The first true flag wins, so only one message shows. For example, with offline and
        // grantError both true, only the network error appears. Only the granted message uses the
        // accent colour.
        val message = when {
            state.offline -> R.string.backend_network_error
            state.noSubscription -> R.string.link_no_subscription
            state.grantError -> R.string.link_bad_code
            state.granted -> R.string.link_granted
            else -> null
        }
        if (message != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(message),
                color = if (state.granted) Brand.accent else Brand.onDarkMuted,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        // The spinner takes the submit button's place during a grant, so a second grantCode cannot
        // be started from here until granting clears.
        if (state.granting) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = Brand.accent)
            }
        } else {
            PrimaryButton(
                text = stringResource(R.string.link_enter_action),
                enabled = draft.length == LinkViewModel.CODE_LENGTH,
                onClick = onSubmit,
            )
        }
    }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the fill follows the rounded corners. The padding
    // comes last so it sits inside the coloured area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brand.card)
            .padding(16.dp),
    ) { content() }
}

@Composable
private fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The clip comes first so the fill and the click ripple both follow the pill shape. The
    // padding comes after clickable, so the padded area is tappable too. When disabled, taps are
    // ignored and the colours switch to surface and muted text.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(if (enabled) Brand.accentMuted else Brand.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) Brand.accent else Brand.onDarkMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
