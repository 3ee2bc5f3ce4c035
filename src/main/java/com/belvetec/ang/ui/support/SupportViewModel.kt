package com.belvetec.ang.ui.support

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.ui.base.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the Support chat: the message list and send lifecycle.
 */
class SupportViewModel(application: Application) : BaseViewModel(application) {

    data class UiState(
        // Ascending order: the oldest message first.
        val messages: List<MobileBackend.SupportMessage> = emptyList(),
        val loading: Boolean = true,
        val loadingOlder: Boolean = false,
        val hasMore: Boolean = false,
        val sending: Boolean = false,
        val offline: Boolean = false,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            val page = MobileBackend.supportMessages(getApplication<Application>())
            page?.let { polledId = it.messages.lastOrNull()?.id }
            _uiState.update {
                if (page == null) {
                    it.copy(loading = false, offline = true)
                } else {
                    it.copy(
                        loading = false,
                        offline = false,
                        messages = page.messages,
                        hasMore = page.hasMore,
                    )
                }
            }
        }
    }

    fun loadOlder() {
        val state = _uiState.value
        val oldest = state.messages.firstOrNull() ?: return
        if (state.loadingOlder || !state.hasMore) return
        // Set synchronously, before the coroutine starts, so a second call made while this page
        // loads hits the guard above and cannot fetch the same page twice.
        _uiState.update { it.copy(loadingOlder = true) }
        viewModelScope.launch {
            val page = MobileBackend.supportMessages(getApplication<Application>(), before = oldest.id)
            _uiState.update {
                if (page == null) {
                    // On failure hasMore is left as it was, so a later call retries the same page,
                    // and offline is not set.
                    it.copy(loadingOlder = false)
                } else {
                    it.copy(
                        loadingOlder = false,
                        messages = page.messages + it.messages,
                        // An empty page means there is no more history.
                        hasMore = page.messages.isNotEmpty(),
                    )
                }
            }
        }
    }

    /**
     * Send a message. The sent message is appended to the list once the backend
     * returns it; polling only fetches messages newer than the last id that a load or poll brought.
     */
    fun send(text: String) {
        val clean = text.trim()
        if (clean.isEmpty() || _uiState.value.sending) return
        // Marked before launching so a repeated tap sees sending and returns, giving at most one
        // send in flight.
        _uiState.update { it.copy(sending = true) }
        viewModelScope.launch {
            val message = MobileBackend.sendSupport(getApplication<Application>(), clean)
            _uiState.update {
                if (message == null) {
                    it.copy(sending = false, offline = true)
                } else {
                    it.copy(sending = false, offline = false, messages = merged(it.messages, listOf(message)))
                }
            }
        }
    }

    // --- Polling ---

    private var pollJob: Job? = null

    // The newest id that a load or poll brought. A sent message does not move it, so a reply that
    // came just before the send is still polled.
    private var polledId: Long? = null

    fun startPolling() {
        // Keeps a second loop from starting while one still runs.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The first poll runs only after one full interval.
                delay(POLL_INTERVAL_MS)
                // With no messages there is no id to page after, so this round is skipped and the
                // loop waits another interval.
                val lastId = polledId ?: _uiState.value.messages.lastOrNull()?.id ?: continue
                val page = MobileBackend.supportMessages(getApplication<Application>(), after = lastId)
                    ?: continue
                if (page.messages.isNotEmpty()) {
                    polledId = page.messages.last().id
                    _uiState.update { it.copy(messages = merged(it.messages, page.messages)) }
                }
            }
        }
    }

    // A message already held (e.g. one just sent that a poll brings too) is kept once; ids keep the order.
    private fun merged(held: List<MobileBackend.SupportMessage>, more: List<MobileBackend.SupportMessage>) =
        (held + more).distinctBy { it.id }.sortedBy { it.id }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        stopPolling()
        super.onCleared()
    }

    private companion object {
        // Delay between polls for newer messages.
        const val POLL_INTERVAL_MS = 4000L
    }
}
