/*
 * Types for the main screen's outgoing requests. MainAction values reach MainActivity.onAction,
 * whose exhaustive when needs a branch for every case, so a new action also needs a branch there.
 * MainDestination names the screens that onNavigate opens, and MainMoreMenuAction lists the
 * settings-menu entries.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem

/** What the main screen asks MainActivity to do. */
sealed interface MainAction {
    data object CancelTesting : MainAction
    data object DismissQRCodeDialog : MainAction
    /**
     * profile may be null. The activity then loads the config for guid from storage, and opens
     * nothing if that also fails.
     */
    data class EditServer(val guid: String, val profile: ProfileItem?) : MainAction
    data object ExportAll : MainAction
    data object LocateSelectedServer : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data object RestartService : MainAction
    data class Search(val query: String) : MainAction
    data class SelectServer(val guid: String) : MainAction
    data object SortByTestResults : MainAction
    data object TestAllServers : MainAction
    data object TestCurrentServer : MainAction
    data object TestRealAllServers : MainAction
    data object ToggleService : MainAction
    data object UpdateSubscriptions : MainAction
    // import menu
    data object ImportClipboard : MainAction
    data object ImportQRCode : MainAction
    /**
     * Carries the manual profile entry that was picked. Its numeric type selects the editor that
     * opens, and an unknown type opens nothing.
     */
    data class AddManually(val profile: ManualProfile) : MainAction
    // share dialog
    data class ShareQRCode(val guid: String) : MainAction
    data class ShareClipboard(val guid: String) : MainAction
    data class ShareFullConfig(val guid: String) : MainAction
}

/** Screens the main screen opens. */
enum class MainDestination { LinkDevice, SupportChat, Subscriptions }

/** Items of the top bar's settings menu. */
enum class MainMoreMenuAction {
    /**
     * The declaration order is the menu order, because MoreMenuContent lists the entries in
     * sequence.
     */
    RestartService, TestAll, TestAllRealPing, SortByTestResults, LocateSelected, ExportAll,
    DeleteDuplicate, DeleteInvalid, DeleteAll,
}
