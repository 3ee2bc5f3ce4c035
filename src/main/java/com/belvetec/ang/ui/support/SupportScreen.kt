/*
 * Renders a support chat screen that shows the view model's messages, loads older ones when the
 * list reaches the top, and sends what the user types. SupportScreen collects uiState while the
 * lifecycle is at least STARTED. It calls load and then startPolling on entry, and hands each
 * message to Bubble inside a lazy list. The draft lives here in saveable state rather than in the
 * view model, and Composer only reports edits and send taps back up. The spinner, the empty text
 * and the list cannot appear together; they are chosen in that order.
 */
package com.belvetec.ang.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.Brand
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Upper bound on the draft, in characters. An edit that would go past it is dropped whole rather
 * than cut short, so pasting 2001 characters leaves the earlier draft unchanged.
 */
private const val MAX_LENGTH = 2000

@Composable
fun SupportScreen(
    viewModel: SupportViewModel,
    onBackClick: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // rememberSaveable keeps unsent text across rotation and activity recreation.
    var draft by rememberSaveable { mutableStateOf("") }

    // Keyed on Unit, so this runs once each time the screen enters composition, and load is always
    // called before startPolling.
    LaunchedEffect(Unit) {
        viewModel.load()
        viewModel.startPolling()
    }

    // Scroll to the newest message whenever it changes.
    LaunchedEffect(uiState.messages.lastOrNull()?.id) {
        // The effect also runs on first composition with a null key, when the list may be empty.
        // The guard avoids scrolling to index -1. Keying on the last id means prepending older
        // messages does not trigger a scroll; only a new message at the tail does.
        if (uiState.messages.isNotEmpty()) {
            listState.animateScrollToItem(uiState.messages.lastIndex)
        }
    }

    // Load older messages when the list is scrolled to the top.
    LaunchedEffect(listState) {
        // A fresh list state starts at index 0, so the first emission also calls loadOlder right
        // away. distinctUntilChanged makes later calls happen only when the index moves back to 0,
        // not on every frame spent at the top.
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { first ->
                if (first == 0) viewModel.loadOlder()
            }
    }

    // The Column consumes the Scaffold padding before imePadding, so the keyboard inset is not
    // added on top of insets the top bar padding already covers.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_support_chat),
                onBackClick = onBackClick,
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding(),
        ) {
            // Shown above the message area while offline, without hiding the messages already
            // loaded.
            if (uiState.offline) {
                Notice(stringResource(R.string.support_offline))
            }

            // weight(1f) gives the message area all remaining height, which keeps Composer pinned
            // at the bottom above the keyboard.
            Box(modifier = Modifier.weight(1f)) {
                // Loading is checked first, so an empty list still shows the spinner until loading
                // ends.
                when {
                    uiState.loading -> {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = Brand.accent,
                        )
                    }
                    uiState.messages.isEmpty() -> {
                        Text(
                            text = stringResource(R.string.support_empty),
                            modifier =
                                Modifier
                                    .align(Alignment.Center)
                                    .padding(horizontal = 32.dp),
                            color = Brand.onDarkMuted,
                            fontSize = 14.sp,
                        )
                    }
                    else -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The spinner is the first item, so it appears at the top, where
                            // scrolling started the load.
                            if (uiState.loadingOlder) {
                                item(key = "older") {
                                    CircularProgressIndicator(
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                                .padding(8.dp),
                                        color = Brand.onDarkMuted,
                                        strokeWidth = 2.dp,
                                    )
                                }
                            }
                            // Stable id keys let Compose keep each item's state when older
                            // messages are inserted in front.
                            items(uiState.messages, key = { it.id }) { message ->
                                Bubble(message = message)
                            }
                        }
                    }
                }
            }

            // onSend hands the current draft to send and clears it at once, without waiting for a
            // result. Composer keeps the button disabled for blank drafts and while sending.
            Composer(
                draft = draft,
                sending = uiState.sending,
                onDraftChange = { text ->
                    if (text.length <= MAX_LENGTH) draft = text
                },
                onSend = {
                    viewModel.send(draft)
                    draft = ""
                },
            )
        }
    }
}

@Composable
private fun Notice(text: String) {
    Text(
        text = text,
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Brand.card)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        color = Brand.onDarkMuted,
        fontSize = 12.sp,
    )
}

@Composable
private fun Bubble(message: MobileBackend.SupportMessage) {
    // Support bubbles sit on the left, user bubbles on the right.
    val alignEnd = !message.fromSupport
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Width is capped at 280dp. The 4dp corner is the bottom corner on the sender's side:
        // bottom-start for support, bottom-end for the user.
        Column(
            modifier =
                Modifier
                    .widthIn(max = 280.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 14.dp,
                            topEnd = 14.dp,
                            bottomStart = if (message.fromSupport) 4.dp else 14.dp,
                            bottomEnd = if (message.fromSupport) 14.dp else 4.dp,
                        ),
                    ).background(if (message.fromSupport) Brand.card else Brand.accentMuted)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Only support bubbles get a header, and it reuses the screen title string as the
            // sender label.
            if (message.fromSupport) {
                Text(
                    text = stringResource(R.string.title_support_chat),
                    color = Brand.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(2.dp))
            }
            Text(
                text = message.text,
                color = Brand.onDark,
                fontSize = 15.sp,
            )
        }
    }
}

@Composable
private fun Composer(
    draft: String,
    sending: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    // navigationBarsPadding keeps the input row above the system navigation bar.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Brand.surface)
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No keyboard action handler is set, so sending happens only through the button. The field
        // grows up to five lines and then scrolls.
        OutlinedTextField(
            value = draft,
            onValueChange = onDraftChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text(stringResource(R.string.support_placeholder)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
            maxLines = 5,
            shape = RoundedCornerShape(20.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Brand.onDark,
                    unfocusedTextColor = Brand.onDark,
                    cursorColor = Brand.accent,
                    focusedBorderColor = Brand.accent,
                    unfocusedBorderColor = Brand.divider,
                ),
        )
        // isNotBlank treats a draft of only spaces or newlines as empty, so it cannot be sent.
        IconButton(
            onClick = onSend,
            enabled = draft.isNotBlank() && !sending,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_send_24dp),
                contentDescription = stringResource(R.string.support_send),
                tint = if (draft.isNotBlank() && !sending) Brand.accent else Brand.onDarkMuted,
            )
        }
    }
}
