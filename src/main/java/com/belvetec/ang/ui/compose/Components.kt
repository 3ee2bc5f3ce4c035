/*
 * Shared Compose building blocks in the app's Brand colours: a top bar that can swap its title for
 * a search field and show a loading bar beneath it, dialogs built on one AlertDialog wrapper, a QR
 * image dialog, outlined-field colours for dialogs, a drawn scrollbar modifier and a lifted look
 * for dragged items. None of them keep state of their own. Text, visibility and dragging flags
 * come in as parameters, and every change goes out through a callback. The caller must feed new
 * values back for anything on screen to change.
 */
package com.belvetec.ang.ui.compose

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.unit.dp

/**
 * The app's top bar. A screen with [onBackClick] gets a back arrow; the server list passes its own
 * [navigationIcon] and the search field state instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    onBackClick: (() -> Unit)? = null,
    onNavigationClick: () -> Unit = {},
    isLoading: Boolean = false,
    showSearch: Boolean = false,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    onSearchClose: () -> Unit = {},
    searchPlaceholder: String = "",
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsComponents.getNoActions(),
) {
    // The Column stacks the animated loading bar directly under the app bar, so both share one
    // vertical slot in the caller's layout.
    Column {
        TopAppBar(
            title = {
                if (showSearch) {
                    // The field is fully controlled: it always shows searchQuery and only reports
                    // edits through onSearchQueryChange, so typing has no visible effect unless
                    // the caller passes the new text back in.
                    TextField(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        placeholder = { Text(searchPlaceholder) },
                        singleLine = true,
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // Clearing sends an empty string through the same callback, so the
                                // caller treats it as an ordinary edit. The button exists only
                                // while there is text to clear.
                                IconButton(onClick = { onSearchQueryChange("") }, content = ComposableSingletonsComponents.getClearIcon())
                            }
                        },
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                            focusedTextColor = Brand.onDark, unfocusedTextColor = Brand.onDark,
                        ),
                    )
                } else {
                    Text(title)
                }
            },
            navigationIcon = {
                when {
                    // A caller-supplied navigationIcon takes precedence over onBackClick. With
                    // neither of them, the navigation slot stays empty.
                    navigationIcon != null -> navigationIcon()
                    onBackClick != null -> IconButton(onClick = onBackClick, content = ComposableSingletonsComponents.getBackIcon())
                    else -> Unit
                }
            },
            actions = actions,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Brand.background, titleContentColor = Brand.onDark,
                navigationIconContentColor = Brand.onDark, actionIconContentColor = Brand.onDark,
            ),
        )
        // The bar is composed only while isLoading is true, and it animates in and out rather than
        // appearing at once.
        AnimatedVisibility(visible = isLoading, content = ComposableSingletonsComponents.getLoadingBar())
    }
}

/** A dialog with a title, free content, a confirm button (enabled by [confirmEnabled]) and a dismiss button. */
@Composable
fun AppDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    onDismiss: () -> Unit,
    dismissText: String,
    content: @Composable () -> Unit,
) {
    // Not the platform's dialog width: with it a text field in the dialog never settles under Robolectric.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(title) },
        text = content,
        confirmButton = { TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
        containerColor = Brand.menu,
        titleContentColor = Brand.onDark,
        textContentColor = Brand.onDark,
    )
}

/**
 * A two-button confirmation whose body is plain message text. It delegates to AppDialog with the
 * confirm button always enabled.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppDialog(title, confirmText, onConfirm, true, onDismiss, dismissText) { Text(message) }
}

/** Shows a QR code; a tap outside closes it. */
@Composable
fun QRCodeDialog(bitmap: Bitmap, onDismiss: () -> Unit) {
    // The empty confirmButton leaves the dialog with no buttons at all, so onDismissRequest (a tap
    // outside or back) is the only way to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        text = {
            Box {
                // The bitmap is drawn at a fixed 260 dp square whatever its pixel size, on the
                // dialog's white container.
                Image(bitmap = bitmap.asImageBitmap(), contentDescription = "QR code", modifier = Modifier.size(260.dp))
            }
        },
        containerColor = Color.White,
    )
}

/**
 * Outlined-field colours for text fields inside Brand.menu dialogs: accent when focused, divider
 * and muted label when not. It must be called during composition, because
 * OutlinedTextFieldDefaults.colors is composable.
 */
@Composable
fun dialogFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Brand.onDark,
    unfocusedTextColor = Brand.onDark,
    cursorColor = Brand.accent,
    focusedBorderColor = Brand.accent,
    unfocusedBorderColor = Brand.divider,
    focusedLabelColor = Brand.accent,
    unfocusedLabelColor = Brand.onDarkMuted,
)

/** Draws a thin bar at the right edge showing where [scrollState] is; nothing when all content fits. */
fun Modifier.verticalScrollbar(scrollState: ScrollState, width: Float = 6f): Modifier = drawWithContent {
    // The content is drawn first, so the bar is painted over it.
    drawContent()
    val max = scrollState.maxValue
    // maxValue is 0 when everything fits, and Int.MAX_VALUE before the scrollable content has been
    // measured. In both cases nothing is drawn, so no bar is computed from an unbounded range.
    if (max <= 0 || max == Int.MAX_VALUE) return@drawWithContent
    val total = size.height + max
    // The bar's share of the height equals the visible share of the total. Example: a 600 px
    // viewport with maxValue 1800 gives a total of 2400 and a bar of 600 * 600 / 2400 = 150 px.
    val barHeight = size.height * size.height / total
    // Maps scroll value 0..max onto 0..(height − barHeight). In the example above, value 900 puts
    // the bar's top at 0.5 * 450 = 225 px, and value 1800 puts its bottom at the edge.
    val top = scrollState.value.toFloat() / max * (size.height - barHeight)
    // width is in pixels, not dp, and the bar sits flush against the right edge.
    drawRect(Brand.onDarkMuted, Offset(size.width - width, top), Size(width, barHeight))
}

/** A list item being dragged is drawn lifted (slightly larger and translucent). */
@Composable
fun ReorderableListItem(isDragging: Boolean, content: @Composable () -> Unit) {
    // scale and alpha change only how the item is drawn, not its measured size. The list layout
    // around a dragged item therefore does not shift.
    Box(Modifier.scale(if (isDragging) 1.03f else 1f).alpha(if (isDragging) 0.85f else 1f)) { content() }
}

/**
 * Grid items get exactly the same lifted look as list items.
 */
@Composable
fun ReorderableGridItem(isDragging: Boolean, content: @Composable () -> Unit) = ReorderableListItem(isDragging, content)
