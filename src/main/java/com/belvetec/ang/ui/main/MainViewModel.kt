/*
 * Holds the main screen's state and work. A single UiState flow carries status, groups, selection,
 * backend and test flags, and one ServerGroupUiState flow per group is built from an in-memory
 * cache of stored servers. Storage is the source of truth: setupGroupTab rebuilds the cache from
 * it and republishes every group flow, so mutating methods write storage first and then call it,
 * usually followed by refreshSelectedGuid. Delay tests run one run at a time in testJob. init
 * starts following the VPN service state, provisions the backend and starts the once-a-minute
 * subscription auto-update loop.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.graphics.Bitmap
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.QRCodeDecoder
import com.belvetec.ang.util.Utils
import corestub.ProxyCore
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** The connection state shown as the status hint. */
sealed interface ServiceStatus {
    data object Stopped : ServiceStatus
    data object Running : ServiceStatus
    data object Testing : ServiceStatus
    data class Delay(val millis: Long) : ServiceStatus
    /**
     * reason is already display text, for example the delay-failed string set by
     * testCurrentServer.
     */
    data class Failed(val reason: String) : ServiceStatus
}

class MainViewModel(application: Application) : BaseViewModel(application) {

    /**
     * An immutable snapshot for the screen. Every change goes through _uiState.update with copy,
     * so updates from different coroutines do not overwrite each other's fields. groupCounts
     * counts cached servers per group before any search filter. selectedGuid is null when nothing
     * is selected or the selected server no longer exists.
     */
    data class UiState(
        val groups: List<GroupMapItem> = emptyList(),
        val groupCounts: Map<String, Int> = emptyMap(),
        val status: ServiceStatus = ServiceStatus.Stopped,
        val isRunning: Boolean = false,
        val selectedGuid: String? = null,
        val selectedRemarks: String = "",
        val selectedGroupId: String = "",
        val confirmRemove: Boolean = true,
        val trialOffer: TrialOffer? = null,
        val shareQRCodeBitmap: Bitmap? = null,
        val backendStatus: MobileBackend.Status? = null,
        val backendChecking: Boolean = false,
        val isTesting: Boolean = false,
        val sortBy: ServerSort = ServerSort.Manual,
        val supportEnabled: Boolean = false,
        val ruDirect: Boolean = true,
    )

    /**
     * Starts from the stored remove-confirmation setting and the backend's current ru-direct
     * switch. Groups, selection and running state are filled in by init.
     */
    private val _uiState = MutableStateFlow(
        UiState(
            confirmRemove = MmkvManager.decodeSettingsBool(AppConfig.PREF_CONFIRM_REMOVE, true),
            ruDirect = MobileBackend.ruDirectEnabled,
        )
    )
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * True only while an update started by importConfigViaSub is running.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val dataSource = MainDataSource(application)
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /** The search text; rows whose name does not contain it are hidden. */
    var keywordFilter: String = ""
        private set

    /** Each group's servers (group id → servers in stored order), guarded by [cacheMutex]. */
    val cacheMutex = Mutex()
    /**
     * Keys keep insertion order: the default group (empty id) first, then subscriptions in stored
     * order. That is also the order currentServers uses when it flattens all groups.
     */
    val groupDataCache = LinkedHashMap<String, List<ServersCache>>()
    /**
     * Holds one flow for each group id the UI has requested through serverGroupState.
     * setupGroupTab recomputes every one of them.
     */
    private val groupStates = HashMap<String, MutableStateFlow<ServerGroupUiState>>()
    /**
     * Subscription ids whose first fetch has already been launched. Because setupGroupTab runs
     * often, this keeps a new subscription from being fetched more than once per view model.
     */
    private val autoUpdateScheduled = HashSet<String>()
    private var testJob: Job? = null

    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy.
     * Nothing is replayed, so an id emitted with no collector is lost.
     */
    private val _locateGroup = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /** Group ids the list should scroll to (LocateSelectedServer). */
    val locateGroup: SharedFlow<String> = _locateGroup

    /**
     * Groups and selection are loaded synchronously before any coroutine starts. The coroutines
     * launched next run for the whole life of viewModelScope.
     */
    init {
        setupGroupTab(true)
        refreshSelectedGuid()
        viewModelScope.launch {
            // Every change of the running state resets status. A Delay or Failed result is
            // therefore replaced by Running or Stopped when the service toggles.
            CoreVpnService.running.collect { running ->
                _uiState.update { it.copy(isRunning = running, status = if (running) ServiceStatus.Running else ServiceStatus.Stopped) }
            }
        }
        provision(claim = false)
        viewModelScope.launch { refreshRoutingTask(false) }
        viewModelScope.launch { autoUpdateSubscriptions() }
    }

    /** Every minute: fetches again each enabled subscription with auto update whose interval has passed since its last update. */
    private suspend fun autoUpdateSubscriptions() {
        while (true) {
            // The wait comes before the first check, so nothing is fetched until a minute after
            // creation. The loop ends only when viewModelScope is cancelled.
            delay(60_000L)
            val now = System.currentTimeMillis()
            val due = MmkvManager.decodeSubscriptions().filter {
                // updateInterval is in minutes. With an interval of 30, a subscription becomes due
                // once now − lastUpdated reaches 1 800 000 ms.
                it.subscription.enabled && it.subscription.autoUpdate && now - it.subscription.lastUpdated >= it.subscription.updateInterval * 60_000L
            }
            if (due.isEmpty()) continue
            // Due subscriptions are fetched one after another on the IO dispatcher and their
            // config counts summed. Only a non-zero total reloads groups and the selection.
            val configs = withContext(ioDispatcher) { due.sumOf { AngConfigManager.updateConfigViaSub(it).configCount } }
            if (configs > 0) {
                setupGroupTab(true)
                refreshSelectedGuid()
            }
        }
    }

    // ---- backend ----

    fun provision(claim: Boolean) {
        // backendChecking is true for the duration of the request. The result then sets
        // backendStatus, supportEnabled and trialOffer together in a single update.
        viewModelScope.launch {
            _uiState.update { it.copy(backendChecking = true) }
            val result = MobileBackend.provision(getApplication(), claim)
            _uiState.update {
                it.copy(
                    backendChecking = false,
                    // An offer is answered by the trial dialog, not by Home's notice.
                    backendStatus = result.status.takeIf { it != MobileBackend.Status.OFFER },
                    supportEnabled = result.supportEnabled,
                    trialOffer = if (result.status == MobileBackend.Status.OFFER) TrialOffer(result.trialDays, result.trialGb) else null,
                )
            }
            // Only an ACTIVE result reloads groups and the selection from storage; other results
            // leave the lists as they were.
            if (result.status == MobileBackend.Status.ACTIVE) {
                setupGroupTab(true)
                refreshSelectedGuid()
            }
        }
    }

    /**
     * The offer is cleared first so the dialog closes at once. A claiming provision then runs, and
     * its result sets the new status.
     */
    fun claimTrial() {
        _uiState.update { it.copy(trialOffer = null) }
        provision(claim = true)
    }

    fun dismissTrialOffer() = _uiState.update { it.copy(trialOffer = null) }

    /**
     * The switch is stored on MobileBackend before the forced routing refresh starts.
     */
    fun setRuDirect(enabled: Boolean) {
        MobileBackend.ruDirectEnabled = enabled
        _uiState.update { it.copy(ruDirect = enabled) }
        // Forced: the same routing version has to be applied again with the new switch.
        viewModelScope.launch { refreshRoutingTask(true) }
    }

    // ---- groups and rows ----

    /** Rebuilds the groups from storage ([reload]: also each group's servers) and publishes their rows. */
    fun setupGroupTab(reload: Boolean) {
        // Subscriptions are always read again, so group names and the group list stay current even
        // when reload is false and the cached servers are reused.
        val subs = MmkvManager.decodeSubscriptions()
        // Without reload, the cache is reused, which is all that sorting and searching need. An
        // empty cache is rebuilt anyway.
        if (reload || groupDataCache.isEmpty()) {
            val subIds = subs.map { it.guid }.toSet()
            val byGroup = LinkedHashMap<String, MutableList<ServersCache>>()
            // A bucket exists for every group up front. Empty subscriptions therefore still show a
            // count of 0, and getValue below always finds its key.
            byGroup[""] = mutableListOf()
            subs.forEach { byGroup[it.guid] = mutableListOf() }
            MmkvManager.decodeServerList().forEach { guid ->
                val profile = MmkvManager.decodeServerConfig(guid) ?: return@forEach
                // A server whose subscription id matches no stored subscription, including a
                // missing id, falls into the default group.
                val group = profile.subscriptionId.takeIf { it in subIds } ?: ""
                byGroup.getValue(group).add(ServersCache(guid, profile, MmkvManager.decodeServerTestDelayMillis(guid)))
            }
            groupDataCache.clear()
            groupDataCache.putAll(byGroup)
        }
        val groups = listOf(GroupMapItem("", dataSource.getString(R.string.group_default))) +
            subs.map { GroupMapItem(it.guid, it.subscription.remarks) }
        _uiState.update { state -> state.copy(groups = groups, groupCounts = groupDataCache.mapValues { it.value.size }) }
        // Every existing group flow is recomputed from the new cache with the current filter and
        // sort, so open group lists update.
        groupStates.forEach { (id, flow) -> flow.value = buildGroupState(id) }

        val fresh = subs.filter {
            // A subscription is new when it has never been updated and has no cached servers.
            // autoUpdateScheduled.add comes last in the condition and returns false for an id
            // already added, so each first fetch is launched once.
            it.subscription.lastUpdated == 0L && groupDataCache[it.guid].isNullOrEmpty() && autoUpdateScheduled.add(it.guid)
        }
        if (fresh.isNotEmpty()) {
            viewModelScope.launch { autoUpdateNewSubscriptionsTask(fresh.map { GroupMapItem(it.guid, it.subscription.remarks) }) }
        }
    }

    /**
     * getOrPut creates one flow per group id. Later calls return that same flow, which
     * setupGroupTab keeps current.
     */
    fun serverGroupState(groupId: String): StateFlow<ServerGroupUiState> =
        groupStates.getOrPut(groupId) { MutableStateFlow(buildGroupState(groupId)) }

    private fun buildGroupState(groupId: String): ServerGroupUiState {
        // Row models receive the subscription's name. The default group gets an empty name without
        // a storage read.
        val remarks = subscriptionOf(groupId)?.remarks.orEmpty()
        val rows = filtered(groupDataCache[groupId].orEmpty()).map { buildServerRowUiModel(it, remarks) }
        return ServerGroupUiState(
            when (_uiState.value.sortBy) {
                ServerSort.Ping -> rows.sortedWith(ServerRowDelayComparator())
                ServerSort.Name -> rows.sortedWith(ServerRowRemarksComparator())
                ServerSort.Manual -> rows
            }
        )
    }

    /**
     * A case-insensitive substring match on the server name. Example: the filter "de" keeps both
     * "Germany DE" and "node-de".
     */
    private fun filtered(servers: List<ServersCache>) =
        if (keywordFilter.isEmpty()) servers else servers.filter { it.profile.remarks.contains(keywordFilter, ignoreCase = true) }

    /**
     * An empty group id is the default group, which has no subscription, so null is returned
     * without reading storage.
     */
    fun subscriptionOf(groupId: String): SubscriptionItem? =
        groupId.takeIf { it.isNotEmpty() }?.let { MmkvManager.decodeSubscription(it) }

    /** The listed servers: the selected group's (every group's when none) matching the search. */
    fun currentServers(): List<ServersCache> {
        val groupId = _uiState.value.selectedGroupId
        // With no group selected, all cached groups are concatenated in cache order, default group
        // first.
        val servers = if (groupId.isEmpty()) groupDataCache.values.flatten() else groupDataCache[groupId].orEmpty()
        return filtered(servers)
    }

    /**
     * Only the order changes, so the cache is reused without reading servers again.
     */
    fun setSort(sort: ServerSort) {
        _uiState.update { it.copy(sortBy = sort) }
        setupGroupTab(false)
    }

    fun search(query: String) {
        // Surrounding spaces are dropped, so a query of only spaces clears the filter.
        keywordFilter = query.trim()
        setupGroupTab(false)
    }

    fun saveSubscription(subId: String, item: SubscriptionItem) {
        // An empty subId means a new subscription, stored under a fresh id. The reload then adds
        // its group and can launch its first fetch.
        MmkvManager.encodeSubscription(subId.ifEmpty { Utils.getUuid() }, item)
        setupGroupTab(true)
    }

    fun exportGroup(groupId: String) {
        // Exports only the group's cached servers. A count of zero is reported as a failure.
        val count = dataSource.shareNonCustomConfigsToClipboard(groupDataCache[groupId].orEmpty().map { it.guid })
        if (count > 0) toast(dataSource.getString(R.string.title_export_config_count, count)) else toastError(R.string.toast_failure)
    }

    fun selectServer(guid: String) {
        MmkvManager.setSelectServer(guid)
        refreshSelectedGuid()
    }

    fun refreshSelectedGuid() {
        val guid = MmkvManager.getSelectServer()
        val profile = guid?.let { MmkvManager.decodeServerConfig(it) }
        _uiState.update {
            // A stored guid whose config no longer exists is published as no selection with empty
            // remarks, so the state never names a deleted server.
            it.copy(selectedGuid = guid.takeIf { profile != null }, selectedRemarks = profile?.let { p -> trimServerRemarks(p.remarks) }.orEmpty())
        }
    }

    fun locateSelectedServer() {
        val guid = _uiState.value.selectedGuid ?: return
        // Each guid is cached in exactly one group, so the first match is the only one. Nothing is
        // emitted when the selection is not cached.
        groupDataCache.entries.firstOrNull { e -> e.value.any { it.guid == guid } }?.let { _locateGroup.tryEmit(it.key) }
    }

    // ---- import, export, remove ----

    fun importBatchConfig(text: String?) = viewModelScope.launch { importBatchConfigTask(text) }

    fun importConfigViaSub() {
        viewModelScope.launch {
            // finally clears the flag even when the update throws or the scope is cancelled.
            _isLoading.value = true
            try { importConfigViaSubTask() } finally { _isLoading.value = false }
        }
    }

    fun exportAll() = viewModelScope.launch { exportAllToClipboardTask() }

    fun removeServer(guid: String) {
        // Groups are rebuilt and the selection re-read, which becomes null if the removed server
        // was selected.
        dataSource.removeServer(guid)
        setupGroupTab(true)
        refreshSelectedGuid()
    }

    fun removeAllServer() {
        removeAllServerTask()
        refreshSelectedGuid()
    }

    suspend fun removeAllServerInBackground() {
        withContext(Dispatchers.Main) { setupGroupTab(true) }
    }

    /** Removes servers equal to an earlier one but for their name; keeps the first of each. */
    fun removeDuplicateServers() {
        val seen = HashSet<String>()
        // Servers count as duplicates when their profiles are equal as strings after the name and
        // description are blanked. seen.add returns false for the second and later copies, and
        // those are removed. Example: two copies of one server differing only in name keep the one
        // earlier in cache order.
        val removed = groupDataCache.values.flatten().filterNot { seen.add(it.profile.copy(remarks = "", description = null).toString()) }
        removed.forEach { dataSource.removeServer(it.guid) }
        afterRemove(removed.size)
    }

    /** Removes the servers whose last test failed. */
    fun removeInvalidServers() {
        // Tests store -1 on failure, so these are the servers whose last test failed. A zero or
        // positive delay is kept.
        val removed = groupDataCache.values.flatten().filter { it.testDelayMillis < 0 }
        removed.forEach { dataSource.removeServer(it.guid) }
        afterRemove(removed.size)
    }

    /**
     * The removal count is toasted even when it is zero.
     */
    private fun afterRemove(count: Int) {
        setupGroupTab(true)
        refreshSelectedGuid()
        toast(dataSource.getString(R.string.title_del_config_count, count))
    }

    // ---- share ----

    fun shareQRCode(guid: String) {
        // A missing config, link or bitmap ends in a failure toast. Otherwise shareQRCodeBitmap
        // stays set until dismissQRCodeDialog clears it.
        val link = MmkvManager.decodeServerConfig(guid)?.let { AngConfigManager.shareLink(it) }
        val bitmap = link?.let { QRCodeDecoder.createQRCode(it) }
        if (bitmap == null) toastError(R.string.toast_failure) else _uiState.update { it.copy(shareQRCodeBitmap = bitmap) }
    }

    fun dismissQRCodeDialog() = _uiState.update { it.copy(shareQRCodeBitmap = null) }

    fun shareClipboard(guid: String, fullConfig: Boolean) {
        val ok = if (fullConfig) AngConfigManager.shareFullConfigToClipboard(getApplication(), guid)
        else AngConfigManager.shareToClipboard(getApplication(), guid)
        if (ok) toast(R.string.toast_success) else toastError(R.string.toast_failure)
    }

    // ---- tests and status ----

    fun formatStatus(status: ServiceStatus): String = when (status) {
        ServiceStatus.Stopped -> dataSource.getString(R.string.connection_not_connected)
        ServiceStatus.Running -> dataSource.getString(R.string.connection_connected)
        ServiceStatus.Testing -> dataSource.getString(R.string.connection_testing)
        is ServiceStatus.Delay -> dataSource.getString(R.string.connection_delay, status.millis)
        is ServiceStatus.Failed -> dataSource.getString(R.string.connection_failed, status.reason)
    }

    /** Measures the running connection's delay through the core. */
    fun testCurrentServer() {
        // Only a running connection can be measured; otherwise nothing happens and status stays as
        // it is.
        if (!_uiState.value.isRunning) return
        _uiState.update { it.copy(status = ServiceStatus.Testing) }
        viewModelScope.launch {
            val delay = withContext(ioDispatcher) { ProxyCore.measureDelay() }
            _uiState.update {
                // A positive result becomes Delay. Zero or a negative value becomes Failed.
                it.copy(status = if (delay > 0) ServiceStatus.Delay(delay) else ServiceStatus.Failed(dataSource.getString(R.string.server_delay_failed)))
            }
        }
    }

    /** TCP connect time of every listed server; one with no address of its own (custom, group, chain) is measured through its config. */
    fun testAllServers() = runTests(currentServers().map { it.guid }) { guid ->
        MmkvManager.decodeServerConfig(guid)?.let {
            // A server with an address is timed by a TCP connect, and a missing or non-numeric
            // port becomes 0. A config that cannot be read records -1.
            if (it.server.isNullOrEmpty()) realDelay(guid) else tcping(it.server.orEmpty(), it.serverPort?.toIntOrNull() ?: 0)
        } ?: -1L
    }

    /** Each listed server's delay measured through the core, after the old results are cleared. */
    fun testRealAllServers() {
        // The guid list is taken before launching, so servers added during the run are not tested.
        val guids = currentServers().map { it.guid }
        viewModelScope.launch {
            // This step finishes and the groups are republished before any measurement begins.
            testAllRealPing(guids)
            setupGroupTab(false)
            runTests(guids, ::realDelay)
        }
    }

    /**
     * A guid with no full config counts as a failed test and records -1.
     */
    private fun realDelay(guid: String): Long = AngConfigManager.fullConfig(guid)?.let { ProxyCore.measureOutboundDelay(it) } ?: -1L

    private fun runTests(guids: List<String>, measure: (String) -> Long) {
        // Only one run exists at a time: starting a new run cancels the previous one.
        testJob?.cancel()
        _uiState.update { it.copy(isTesting = true) }
        // Started after testJob is set: on the immediate dispatcher an empty run would finish inside launch.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                for (guid in guids) {
                    // Servers are measured one at a time on the IO dispatcher. Each result is
                    // stored and the groups rebuilt, so rows update as results arrive. A cancel
                    // stops the loop at the next suspension.
                    val delay = withContext(ioDispatcher) { measure(guid) }
                    MmkvManager.encodeServerTestDelayMillis(guid, delay)
                    setupGroupTab(true)
                }
            } finally {
                // A run replaced by a newer one leaves isTesting to that one.
                if (coroutineContext[Job] === testJob) _uiState.update { it.copy(isTesting = false) }
            }
        }
        testJob = job
        job.start()
    }

    fun cancelTesting() {
        testJob?.cancel()
        // Clearing testJob makes the cancelled run's finally see a different job, so it leaves
        // isTesting alone. The flag is cleared here directly instead.
        testJob = null
        _uiState.update { it.copy(isTesting = false) }
    }

    private fun tcping(host: String, port: Int): Long = runCatching {
        // Elapsed nanoseconds become milliseconds, floored at 1, so a 0.4 ms connect is stored as
        // 1 and never as 0. Any error, including the 3000 ms timeout or an unknown host, gives -1.
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
        ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
    }.getOrDefault(-1L)

    /** Orders the stored servers by their test delay, unmeasured and failed ones last. */
    fun sortByTestResultsInternal() {
        val order = MmkvManager.decodeServerList()
        // Rewrites the stored order. Delays of zero or less map to Long.MAX_VALUE, and sortedBy is
        // stable, so ties keep their previous order. Example: delays 120, -1, 45 become 45, 120,
        // -1.
        MmkvManager.encodeServerList(order.sortedBy { MmkvManager.decodeServerTestDelayMillis(it).takeIf { d -> d > 0 } ?: Long.MAX_VALUE })
    }

    fun sortByTestResults() = viewModelScope.launch { sortByTestResultsAsync() }

    // ---- messages ----

    fun toast(message: String) = Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    fun toast(resId: Int) = toast(dataSource.getString(resId))
    fun toastError(resId: Int) = toast(resId)

    /**
     * quantity selects the plural form, and args fill the placeholders.
     */
    fun getQuantityString(resId: Int, quantity: Int, vararg args: Any): String =
        getApplication<Application>().resources.getQuantityString(resId, quantity, *args)
}
