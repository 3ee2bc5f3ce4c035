/*
 * Renders the servers tab as a sort-and-ping bar, a scrolling list of server groups and a connect
 * panel pinned underneath. ConfigsTab keeps each group's expanded state in a map keyed by group
 * id. Both the LazyColumn item layout and the locate-scroll index arithmetic read that map, so the
 * two must describe the same layout: one header item per group, plus one rows item while the group
 * is expanded. Each group's rows come from a StateFlow from mainViewModel.serverGroupState.
 * GroupHeader (for its count) and GroupRows (for its cards) collect that flow separately. Row and
 * panel actions leave through onAction as MainAction values or through the share/more/remove
 * callbacks, while group export and subscription edits call the view model directly.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.ui.compose.Brand

import kotlinx.coroutines.flow.StateFlow

/**
 * Hosts the state shared by the whole tab: expansion flags, the list scroll position, the
 * requester for the selected card and the group whose subscription dialog is open.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConfigsTab(
    mainViewModel: MainViewModel,
    groups: List<GroupMapItem>,
    selectedGuid: String?,
    isTesting: Boolean,
    sortBy: ServerSort,
    onSortChange: (ServerSort) -> Unit,
    isRunning: Boolean,
    statusText: String,
    searchQuery: String,
    onAction: (MainAction) -> Unit,
    onShareServer: (String, ProfileItem) -> Unit,
    onMoreServer: (String, ProfileItem) -> Unit,
    onRemoveServer: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A missing key means expanded. Only an explicit false collapses a group, which is why reads
    // use `?: true` or `!= false` rather than a plain lookup.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    val listState = rememberLazyListState()
    // Every row shares this one requester, but GroupRows attaches it only to the selected card, so
    // bringIntoView targets whichever card is selected at that moment.
    val selectedCard = remember { BringIntoViewRequester() }
    // Locate selected: expand the group, scroll to its header (each group is a header, plus rows
    // while expanded), then bring the selected card into view.
    LaunchedEffect(groups) {
        // The effect is keyed on groups, so the collector restarts with the current list whenever
        // it changes. Otherwise the index lookup below would search the list captured at launch.
        mainViewModel.locateGroup.collect { id ->
            expanded[id] = true
            val i = groups.indexOfFirst { it.id == id }
            // The target index counts every earlier group as 1 header plus 1 rows item if
            // expanded. For example, with A expanded and B collapsed before target C: (1+1) +
            // (1+0) = 3, the index of C's header. The target itself is forced expanded above but
            // is not counted, since take(i) stops before it.
            if (i >= 0) listState.scrollToItem(groups.take(i).sumOf { 1 + if (expanded[it.id] != false) 1 else 0 })
            // Runs after the header scroll, so the list can move further until the selected card
            // inside the group's rows item is visible.
            selectedCard.bringIntoView()
        }
    }
    // "My servers" shows once it has servers (e.g. after a first import): it is inserted first, so
    // the list goes to the top to show it instead of keeping the item it showed before.
    val myServersShown = groups.firstOrNull()?.id == ""
    LaunchedEffect(myServersShown) { if (myServersShown) listState.scrollToItem(0) }

    var editingGroup by remember { mutableStateOf<GroupMapItem?>(null) }

    // Remembered against the four callbacks, so every GroupRows gets the same ServerRowActions
    // instance until one of them changes.
    val rowActions = remember(onAction, onShareServer, onMoreServer, onRemoveServer) {
        ServerRowActions(
            onSelect = { guid -> onAction(MainAction.SelectServer(guid)) },
            onEdit = { guid, profile -> onAction(MainAction.EditServer(guid, profile)) },
            onShare = onShareServer,
            onMore = onMoreServer,
            onRemove = onRemoveServer,
        )
    }

    Column(modifier = modifier.fillMaxSize()) {

        // Sits above the list and outside it, so it does not scroll away.
        SortAndPingRow(sortBy = sortBy, onSortChange = onSortChange, isTesting = isTesting, onAction = onAction)

        // weight(1f) gives the list all the height left between the sort row and the connect
        // panel.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            // Each group emits a header item and, only while expanded, one rows item. The locate
            // effect above counts exactly this shape, so any added item per group must be counted
            // there too.
            groups.forEach { group ->
                val groupFlow = mainViewModel.serverGroupState(group.id)
                // The "header-" and "rows-" prefixes keep a group's two keys apart. Group ids
                // still have to be unique across groups, because LazyColumn rejects duplicate
                // keys.
                item(key = "header-${group.id}") {
                    // onUpdate sends UpdateSubscriptions without the group id, while export and
                    // edit act on this group only.
                    GroupHeader(
                        group = group,
                        flow = groupFlow,
                        subscription = mainViewModel.subscriptionOf(group.id),
                        expanded = expanded[group.id] ?: true,
                        onToggle = { expanded[group.id] = !(expanded[group.id] ?: true) },
                        onUpdate = { onAction(MainAction.UpdateSubscriptions) },
                        onExport = { mainViewModel.exportGroup(group.id) },
                        onEdit = { editingGroup = group },
                    )
                }
                // When collapsed, the rows item is left out of the list entirely rather than drawn
                // empty, matching the `1 else 0` term in the scroll index.
                if (expanded[group.id] != false) {
                    item(key = "rows-${group.id}") {
                        GroupRows(
                            flow = groupFlow,
                            selectedGuid = selectedGuid,
                            actions = rowActions,
                            selectedCard = selectedCard,
                        )
                    }
                }
            }
        }

        // Група-меню "Редагувати" для підписки → SubscriptionDialog.
        editingGroup?.let { group ->
            mainViewModel.subscriptionOf(group.id)?.let { sub ->
                SubscriptionDialog(
                    subscription = sub,
                    onSave = { updated -> mainViewModel.saveSubscription(group.id, updated); editingGroup = null },
                    onDismiss = { editingGroup = null },
                )
            }
        }

        // Declared after the list inside the Column, so it stays pinned below the scrolling area.
        ConnectPanel(
            isRunning = isRunning, statusText = statusText,
            onToggle = { onAction(MainAction.ToggleService) },
            onRetest = { onAction(MainAction.TestCurrentServer) },
        )
    }
}

/**
 * The left side shows the current sort and opens a menu of all ServerSort entries. The right side
 * is a single control that starts or cancels the ping test, depending on isTesting.
 */
@Composable
private fun SortAndPingRow(
    sortBy: ServerSort,
    onSortChange: (ServerSort) -> Unit,
    isTesting: Boolean,
    onAction: (MainAction) -> Unit,
) {
    var showSortMenu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box makes the dropdown anchor to the sort label instead of the whole row.
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { showSortMenu = true }
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.sort_by),
                    color = Brand.onDark, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                )
                Text(
                    stringResource(sortBy.labelRes),
                    color = Brand.accent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                )
            }
            DropdownMenu(
                expanded = showSortMenu,
                onDismissRequest = { showSortMenu = false },
                containerColor = Brand.menu,
            ) {
                // The current choice is tinted accent. Picking an entry closes the menu first and
                // then reports the new sort, even if it is the same one.
                ServerSort.entries.forEach { entry ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(entry.labelRes),
                                color = if (entry == sortBy) Brand.accent else Brand.onDark,
                            )
                        },
                        onClick = { showSortMenu = false; onSortChange(entry) },
                    )
                }
            }
        }
        // While testing, the label reads cancel and a click sends CancelTesting. Otherwise it
        // sends TestAllServers, so one button drives both states.
        Text(
            text = stringResource(if (isTesting) R.string.action_cancel else R.string.ping_all),
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { onAction(if (isTesting) MainAction.CancelTesting else MainAction.TestAllServers) }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = Brand.accent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * An exhaustive when over the enum, so adding a ServerSort entry will not compile until it gets a
 * label here.
 */
private val ServerSort.labelRes: Int
    get() = when (this) {
        ServerSort.Ping -> R.string.sort_by_ping
        ServerSort.Name -> R.string.sort_by_name
        ServerSort.Manual -> R.string.sort_by_manual
    }

/**
 * The whole card toggles expansion. The update icon and the menu icon carry their own click
 * handlers on top of that. The title count is the size of the collected rows, so it follows the
 * flow rather than the GroupMapItem. The chevron turns 180 degrees while expanded.
 */
@Composable
private fun GroupHeader(
    group: GroupMapItem,
    flow: StateFlow<ServerGroupUiState>,
    subscription: SubscriptionItem?,
    expanded: Boolean,
    onToggle: () -> Unit,
    onUpdate: () -> Unit,
    onExport: () -> Unit,
    onEdit: () -> Unit,
) {
    val groupState by flow.collectAsStateWithLifecycle()
    var menuOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.card)
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(R.drawable.ic_restore_24dp),
                contentDescription = stringResource(R.string.title_sub_update),
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .clickable(onClick = onUpdate),
                tint = Brand.accent,
            )
            Text(
                text = "${group.remarks} (${groupState.rows.size})",
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                color = Brand.onDark, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            )
            // Група-меню: Експорт + Редагувати (→ SubscriptionDialog для підписок).
            Box {
                Icon(
                    painter = painterResource(R.drawable.ic_about_24dp),
                    contentDescription = stringResource(R.string.acc_more),
                    modifier = Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .clickable { menuOpen = true },
                    tint = Brand.accent,
                )
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    containerColor = Brand.menu,
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.title_export_config)) },
                        onClick = { menuOpen = false; onExport() },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.title_edit_config)) },
                        onClick = { menuOpen = false; onEdit() },
                    )
                }
            }
            Icon(
                painter = painterResource(R.drawable.ic_expand_more_24dp),
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .padding(start = 2.dp)
                    .rotate(if (expanded) 180f else 0f),
                tint = Brand.onDarkMuted,
            )
        }
        // No subscription, or one with both used and total at zero, shows no traffic bar. A
        // subscription with used traffic but no total still shows one.
        if (subscription != null && (subscription.usedTraffic > 0L || subscription.totalTraffic > 0L)) {
            Spacer(Modifier.height(10.dp))
            TrafficBar(subscription)
        }
    }
}

/** Смуга трафіку підписки із залишком днів. */
@Composable
private fun TrafficBar(sub: SubscriptionItem) {
    val used = sub.usedTraffic
    val total = sub.totalTraffic
    // The share of quota used. For example, 3 GB used of 10 GB gives 0.3. Overuse clamps to 1, and
    // a zero or negative total gives 0, which also avoids dividing by zero.
    val fraction = if (total > 0) (used.toFloat() / total).coerceIn(0f, 1f) else 0f
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Brand.surface),
        ) {
            // The fill box is skipped at zero, leaving only the empty track.
            if (fraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Brand.accent),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A positive total shows "used of total". Otherwise only the used amount appears,
            // under the unlimited wording.
            val trafficText = if (total > 0) {
                stringResource(R.string.sub_traffic_of, formatBytes(used), formatBytes(total))
            } else {
                stringResource(R.string.sub_traffic_unlimited, formatBytes(used))
            }
            Text(text = trafficText, color = Brand.accent, fontSize = 12.sp)
            // formatExpiry reads the clock during composition, so the days left only change when
            // this bar recomposes.
            Text(
                text = formatExpiry(sub.expireAt),
                color = Brand.onDarkMuted, fontSize = 12.sp,
            )
        }
    }
}

/** Людиночитний розмір. */
private fun formatBytes(bytes: Long): String {
    // Zero and negative sizes both give "0 B".
    if (bytes <= 0L) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var idx = 0
    // Divides by 1024 until the value drops below 1024 or TB is reached. Larger sizes stay in TB,
    // so 2048 TB prints as "2048 TB".
    while (value >= 1024 && idx < units.lastIndex) {
        value /= 1024
        idx++
    }
    // Whole numbers for raw bytes and values of 100 or more, otherwise one decimal. For example,
    // 1536 bytes gives "1.5 KB" and 157286400 bytes gives "150 MB". format follows the default
    // locale's decimal separator.
    return when { value >= 100 || idx == 0 -> "%.0f %s".format(value, units[idx]); else -> "%.1f %s".format(value, units[idx]) }
}

/** Залишок днів / прострочено. */
@Composable
private fun formatExpiry(expireAt: Long): String {
    // expireAt is taken as seconds, since it is multiplied by 1000 below. Zero or negative means
    // the subscription has no expiry.
    if (expireAt <= 0L) return stringResource(R.string.sub_no_expiry)
    val remainMs = expireAt * 1000L - System.currentTimeMillis()
    if (remainMs <= 0L) return stringResource(R.string.sub_expired)
    // Whole days are floored and then one is added, so part of a day counts as a day. For example,
    // 30 hours left gives 1, shown as 2, and 1 hour left is shown as 1.
    val days = (remainMs / (86_400_000L)).toInt()
    return stringResource(R.string.sub_days_left, days + 1)
}

/**
 * Collects the group's flow and lays out every row at once. The one whose guid matches
 * selectedGuid is marked selected.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupRows(
    flow: StateFlow<ServerGroupUiState>,
    selectedGuid: String?,
    actions: ServerRowActions,
    selectedCard: BringIntoViewRequester,
) {
    val group by flow.collectAsStateWithLifecycle()
    // Non-lazy (the list is already a LazyColumn); animateContentSize gives the
    // expand/collapse motion.
    Column(modifier = Modifier.animateContentSize()) {
        group.rows.forEach { row ->
            val selected = row.guid == selectedGuid
            // Only the selected row's wrapper carries the shared requester. With no match,
            // bringIntoView has no card in this group to target.
            Box(if (selected) Modifier.bringIntoViewRequester(selectedCard) else Modifier) { ServerListItem(row, selected, false, actions) }
        }
    }
}

/**
 * The retest icon appears only while running. The connect button swaps its fill and text colours
 * and its connect/disconnect label on isRunning.
 */
@Composable
private fun ConnectPanel(
    isRunning: Boolean,
    statusText: String,
    onToggle: () -> Unit,
    onRetest: () -> Unit,
) {
    // Status text (with optional retest icon) on the left, connect/disconnect button on the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brand.surface)
            .padding(start = 16.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) lets the status text take the space left by the button. The text's own weight
        // keeps the retest icon at its right edge.
        Row(
            modifier = Modifier.weight(1f).padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = statusText, modifier = Modifier.weight(1f),
                color = Brand.onDarkMuted, fontSize = 11.sp, lineHeight = 14.sp,
            )
            if (isRunning) {
                Icon(
                    painter = painterResource(R.drawable.ic_restore_24dp),
                    contentDescription = stringResource(R.string.connection_test_pending),
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(18.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .clickable(onClick = onRetest),
                    tint = Brand.accent,
                )
            }
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(if (isRunning) Brand.accent else Brand.background)
                .clickable(onClick = onToggle)
                .padding(horizontal = 24.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(
                    if (isRunning) R.string.home_action_disconnect else R.string.home_action_connect,
                ),
                color = if (isRunning) Brand.background else Brand.onDark,
                fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}
