/*
 * Hosts the main Compose screen and turns its MainAction and MainDestination callbacks into
 * view-model calls, VPN service starts and stops, and other activities. Two result launchers are
 * registered as properties, which happens during construction, before the activity starts. One
 * asks for VPN consent before the service starts, and the other re-provisions after a device link.
 * onResume reloads groups and the selection from storage every time the screen comes back.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.R
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.link.LinkActivity
import com.belvetec.ang.ui.server.serverEditorIntent
import com.belvetec.ang.ui.subscription.SubscriptionsActivity
import com.belvetec.ang.ui.support.SupportActivity
import com.belvetec.ang.util.Utils

/** The app's start: the main screen, and what its actions and destinations lead to. */
class MainActivity : HelperBaseComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels()

    /**
     * Launched only when VpnService.prepare returned a consent intent. The service starts only if
     * the user accepted; a refusal leaves it stopped.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) CoreVpnService.start(this)
    }

    // A linked device has another account now: provisioning again brings its notice, support and servers.
    private val linkDevice = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) mainViewModel.provision(claim = false)
    }

    @Composable
    override fun ScreenContent() {
        MainScreen(mainViewModel, ::onAction, ::onNavigate)
    }

    override fun onResume() {
        super.onResume()
        // Editors and the subscriptions screen change storage while this screen is paused.
        mainViewModel.setupGroupTab(true)
        mainViewModel.refreshSelectedGuid()
    }

    private fun onAction(action: MainAction) {
        val vm = mainViewModel
        when (action) {
            MainAction.ToggleService -> toggleService()
            // A restart is a stop followed by a start. It is ignored while the service is off, so
            // it never turns the connection on.
            MainAction.RestartService -> if (vm.uiState.value.isRunning) {
                CoreVpnService.stop(this)
                CoreVpnService.start(this)
            }
            MainAction.TestCurrentServer -> vm.testCurrentServer()
            MainAction.TestAllServers -> vm.testAllServers()
            MainAction.TestRealAllServers -> vm.testRealAllServers()
            MainAction.CancelTesting -> vm.cancelTesting()
            MainAction.SortByTestResults -> vm.sortByTestResults()
            MainAction.LocateSelectedServer -> vm.locateSelectedServer()
            is MainAction.SelectServer -> {
                vm.selectServer(action.guid)
                // When connected, picking another server restarts the service, so the new
                // selection is what gets connected.
                if (vm.uiState.value.isRunning) onAction(MainAction.RestartService)
            }
            is MainAction.Search -> vm.search(action.query)
            MainAction.UpdateSubscriptions -> vm.importConfigViaSub()
            MainAction.ExportAll -> vm.exportAll()
            MainAction.RemoveAllServers -> vm.removeAllServer()
            MainAction.RemoveDuplicateServers -> vm.removeDuplicateServers()
            MainAction.RemoveInvalidServers -> vm.removeInvalidServers()
            is MainAction.RemoveServer -> vm.removeServer(action.guid)
            MainAction.ImportClipboard -> vm.importBatchConfig(Utils.getClipboard(this))
            // The scanner passes null when nothing was read, and that shows a failure toast
            // instead of importing.
            MainAction.ImportQRCode -> launchQRCodeScanner { text ->
                if (text != null) vm.importBatchConfig(text) else vm.toastError(R.string.toast_failure)
            }
            is MainAction.AddManually -> EConfigType.fromInt(action.profile.type)?.let { startActivity(serverEditorIntent(this, it, "")) }
            is MainAction.EditServer -> (action.profile ?: MmkvManager.decodeServerConfig(action.guid))?.let {
                // A profile handed over with the action saves a storage read. If neither the
                // profile nor a stored config exists, no editor opens. The editor type follows the
                // profile's configType, and the guid tells it which server to edit.
                startActivity(serverEditorIntent(this, it.configType, action.guid))
            }
            is MainAction.ShareQRCode -> vm.shareQRCode(action.guid)
            MainAction.DismissQRCodeDialog -> vm.dismissQRCodeDialog()
            is MainAction.ShareClipboard -> vm.shareClipboard(action.guid, fullConfig = false)
            is MainAction.ShareFullConfig -> vm.shareClipboard(action.guid, fullConfig = true)
        }
    }

    /**
     * Checked in order: a running service is stopped; with no selected server a toast is shown;
     * otherwise prepare returns null when consent already exists and the service starts at once,
     * or returns an intent that goes through requestVpnPermission first.
     */
    private fun toggleService() {
        val state = mainViewModel.uiState.value
        when {
            state.isRunning -> CoreVpnService.stop(this)
            state.selectedGuid == null -> mainViewModel.toast(R.string.toast_no_server)
            else -> VpnService.prepare(this)?.let { requestVpnPermission.launch(it) } ?: CoreVpnService.start(this)
        }
    }

    private fun onNavigate(destination: MainDestination) {
        val target = when (destination) {
            // Linking uses the result launcher so that a successful link re-provisions. The return
            // leaves here, so only the other two destinations reach startActivity.
            MainDestination.LinkDevice -> return linkDevice.launch(Intent(this, LinkActivity::class.java))
            MainDestination.SupportChat -> SupportActivity::class.java
            MainDestination.Subscriptions -> SubscriptionsActivity::class.java
        }
        startActivity(Intent(this, target))
    }
}
