/*
 * Builds the app's main screen from the view model's UI state and routes the user's choices
 * outward as MainAction and MainDestination callbacks. MainScreen collects uiState and isLoading,
 * then keeps small local flags that decide which dialog is shown: delete confirmations,
 * subscription editing, the share sheet and a pending server removal. The bottom tab bar switches
 * between the Home, Configs and Settings tabs, and the top bar with search and the overflow menu
 * appears only on Configs. Destructive menu items first raise a confirmation flag, and the action
 * is sent only after the user confirms in MainDialogs.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.compose.ConfirmDialog
import com.belvetec.ang.ui.compose.QRCodeDialog

/**
 * Draws the dialogs before the Scaffold so that whichever dialog is active appears over the
 * selected tab, and exposes no state of its own to callers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so both
    // values stop updating while the screen is in the background.
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val isLoading by mainViewModel.isLoading.collectAsStateWithLifecycle()

    val groups = uiState.groups
    // Formats the status again on every recomposition through the view model, and passes the same
    // text to both the Home and Configs tabs.
    val status = mainViewModel.formatStatus(uiState.status)
    val selectedGuid = uiState.selectedGuid

    // The tab, the pending single-server delete and the subscription dialog use rememberSaveable
    // and survive activity recreation; the flags held with plain remember, such as search and bulk
    // delete, go back to their defaults.
    var tab by rememberSaveable { mutableStateOf(MainTab.Home) }
    var showSearch by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showDeleteAll by remember { mutableStateOf(false) }
    var showDeleteDuplicate by remember { mutableStateOf(false) }
    var showDeleteInvalid by remember { mutableStateOf(false) }
    // ServerDeleteTarget.Saver is needed because rememberSaveable cannot store this custom type
    // without an explicit saver.
    var serverDeleteTarget by rememberSaveable(stateSaver = ServerDeleteTarget.Saver) {
        mutableStateOf<ServerDeleteTarget?>(null)
    }
    var showSubscription by rememberSaveable { mutableStateOf(false) }
    // Holds the guid, the profile and a preferConfigExport flag; a null value means the share
    // dialog is closed.
    var shareTarget by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }
    val confirmRemove = uiState.confirmRemove
    // Removing a server goes through a confirmation dialog only when confirmRemove is set;
    // otherwise RemoveServer is sent at once. ConfigsTab and ShareMethodDialog both use this
    // lambda, so they behave the same.
    val onRemoveServer: (String, String) -> Unit = { guid, profileName ->
        if (confirmRemove) {
            serverDeleteTarget = ServerDeleteTarget(guid, profileName)
        } else {
            onAction(MainAction.RemoveServer(guid))
        }
    }

    // Диалог предложения пробного периода.
    uiState.trialOffer?.let { trial ->
        ConfirmDialog(
            title = stringResource(R.string.trial_offer_title),
            message = if (trial.gb > 0)
                stringResource(R.string.trial_offer_text, trial.days, trial.gb)
            else
                stringResource(R.string.trial_offer_text_unlimited, trial.days),
            confirmText = stringResource(R.string.trial_offer_accept, trial.days),
            dismissText = stringResource(R.string.trial_offer_decline),
            onConfirm = { mainViewModel.claimTrial() },
            onDismiss = { mainViewModel.dismissTrialOffer() }
        )
    }

    // The dialog is given no existing subscription, and the save passes an empty subId; the flag
    // is cleared before saving so the dialog closes at once.
    if (showSubscription) {
        SubscriptionDialog(
            subscription = null,
            onSave = { item ->
                showSubscription = false
                mainViewModel.saveSubscription(subId = "", item = item)
            },
            onDismiss = { showSubscription = false }
        )
    }

    // Each confirm callback clears its own flag before sending the action, so the dialog closes
    // even if handling the action takes a while.
    MainDialogs(
        showDeleteAll = showDeleteAll,
        onDismissDeleteAll = { showDeleteAll = false },
        onConfirmDeleteAll = {
            showDeleteAll = false
            onAction(MainAction.RemoveAllServers)
        },
        showDeleteDuplicate = showDeleteDuplicate,
        onDismissDeleteDuplicate = { showDeleteDuplicate = false },
        onConfirmDeleteDuplicate = {
            showDeleteDuplicate = false
            onAction(MainAction.RemoveDuplicateServers)
        },
        showDeleteInvalid = showDeleteInvalid,
        onDismissDeleteInvalid = { showDeleteInvalid = false },
        onConfirmDeleteInvalid = {
            showDeleteInvalid = false
            onAction(MainAction.RemoveInvalidServers)
        },
        serverDeleteTarget = serverDeleteTarget,
        onDismissServerDelete = { serverDeleteTarget = null },
        onConfirmServerDelete = { guid ->
            serverDeleteTarget = null
            onAction(MainAction.RemoveServer(guid))
        }
    )

    // Destructures the Triple; any non-null value shows the dialog until onDismiss sets it back to
    // null.
    shareTarget?.let { (guid, profile, preferConfigExport) ->
        ShareMethodDialog(
            guid = guid,
            profile = profile,
            preferConfigExport = preferConfigExport,
            onDismiss = { shareTarget = null },
            onAction = onAction,
            onRemoveServer = onRemoveServer
        )
    }

    // The QR dialog is shown whenever uiState holds a bitmap, not by a local flag, so closing it
    // has to send DismissQRCodeDialog instead of changing local state.
    val shareQRCodeBitmap = uiState.shareQRCodeBitmap
    if (shareQRCodeBitmap != null) {
        QRCodeDialog(
            bitmap = shareQRCodeBitmap,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) }
        )
    }

    Scaffold(
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets,
        topBar = {
            if (tab == MainTab.Configs) {
                // The search text is kept locally to drive the field, and each change is also sent
                // as a Search action.
                MainTopBar(
                    isLoading = isLoading,
                    showSearch = showSearch,
                    searchQuery = searchQuery,
                    onSearchQueryChange = { query ->
                        searchQuery = query
                        onAction(MainAction.Search(query))
                    },
                    onSearchClose = {
                        searchQuery = ""
                        onAction(MainAction.Search(""))
                        showSearch = false
                    },
                    onSearchToggle = { showSearch = it },
                    onNavigate = onNavigate,
                    onAction = onAction,
                    onAddSubscription = { showSubscription = true },
                    onMoreMenuAction = { action ->
                        when (action) {
                            // The three delete items only open a confirmation dialog, while the
                            // other menu items send their action straight away.
                            MainMoreMenuAction.DeleteAll -> showDeleteAll = true
                            MainMoreMenuAction.DeleteDuplicate -> showDeleteDuplicate = true
                            MainMoreMenuAction.DeleteInvalid -> showDeleteInvalid = true
                            MainMoreMenuAction.RestartService -> onAction(MainAction.RestartService)
                            MainMoreMenuAction.ExportAll -> onAction(MainAction.ExportAll)
                            MainMoreMenuAction.SortByTestResults -> onAction(MainAction.SortByTestResults)
                            MainMoreMenuAction.TestAll -> onAction(MainAction.TestAllServers)
                            MainMoreMenuAction.TestAllRealPing -> onAction(MainAction.TestRealAllServers)
                            MainMoreMenuAction.LocateSelected -> onAction(MainAction.LocateSelectedServer)
                        }
                    }
                )
            }
        },
        bottomBar = {
            MainTabBar(
                selected = tab,
                onSelect = { tab = it }
            )
        }
    ) { paddingValues ->
        val tabModifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
        // All three tabs get the same modifier, which fills the screen and applies the Scaffold
        // padding so the content stays clear of the top and bottom bars.
        when (tab) {
            MainTab.Home -> HomeTab(
                isRunning = uiState.isRunning,
                statusText = status,
                serverName = uiState.selectedRemarks,
                backendStatus = uiState.backendStatus,
                backendChecking = uiState.backendChecking,
                onToggle = { onAction(MainAction.ToggleService) },
                onTestPing = { onAction(MainAction.TestCurrentServer) },
                onPickServer = { tab = MainTab.Configs },
                modifier = tabModifier
            )
            // A group whose id is absent from groupCounts is treated as having 0 profiles. For
            // example, id "" with count 0 is hidden, id "" with count 3 is shown, and any group
            // with a non-empty id is always shown.
            MainTab.Configs -> {
                // Группу с пустым id показываем только если в ней есть профили.
                val visibleGroups = groups.filter { group ->
                    group.id.isNotEmpty() || (uiState.groupCounts[group.id] ?: 0) > 0
                }
                // Share opens the dialog with preferConfigExport set to false, and More opens it
                // with true; otherwise both use the same dialog.
                ConfigsTab(
                    mainViewModel = mainViewModel,
                    groups = visibleGroups,
                    selectedGuid = selectedGuid,
                    isTesting = uiState.isTesting,
                    sortBy = uiState.sortBy,
                    onSortChange = mainViewModel::setSort,
                    isRunning = uiState.isRunning,
                    statusText = status,
                    searchQuery = searchQuery,
                    onAction = onAction,
                    onShareServer = { guid, profile -> shareTarget = Triple(guid, profile, false) },
                    onMoreServer = { guid, profile -> shareTarget = Triple(guid, profile, true) },
                    onRemoveServer = onRemoveServer,
                    modifier = tabModifier
                )
            }
            // Settings receives onNavigate directly, while ruDirect changes go straight to the
            // view model rather than through onAction.
            MainTab.Settings -> SettingsTab(
                supportEnabled = uiState.supportEnabled,
                ruDirect = uiState.ruDirect,
                onRuDirectChange = mainViewModel::setRuDirect,
                onNavigate = onNavigate,
                modifier = tabModifier
            )
        }
    }
}
