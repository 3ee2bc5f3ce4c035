/*
 * Runs the link-code pairing from both sides and exposes it as one StateFlow of UiState. On the
 * fresh device, issueCode fetches a code from MobileBackend, renders it as a QR bitmap, then
 * starts two coroutines: a one-second countdown from the code's TTL and a poll that sets entered
 * once the status turns ACTIVE. When the countdown reaches zero it stops the poll and clears the
 * code and QR. On the trusted device, grantCode sends the digits and maps the reply status onto
 * one result flag.
 */
package com.belvetec.ang.ui.link

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.MobileBackend
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.QRCodeDecoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the two-phone link-code handshake:
 *  - the FRESH device issues a short-lived code + QR and polls until a trusted device enters it;
 *  - a TRUSTED device enters the code to grant it.
 *
 * All gateway I/O is delegated to [MobileBackend]; this owns the UI state + 1-second countdown.
 */
class LinkViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Every change goes through copy inside update, so collectors always receive a whole new
     * state.
     */
    data class UiState(
        // fresh-device pairing
        val code: String = "",
        val qr: Bitmap? = null,
        val secondsLeft: Int = 0,
        val issuing: Boolean = false,
        val issueError: Boolean = false,
        // trusted-device grant
        val granting: Boolean = false,
        val grantError: Boolean = false,
        val noSubscription: Boolean = false,
        val granted: Boolean = false,
        val entered: Boolean = false,
        // true when the last grant attempt failed with a network error.
        val offline: Boolean = false,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private var countdown: Job? = null
    private var waiting: Job? = null

    // ---- fresh device ----

    fun issueCode() {
        // Taps are ignored while a request is in flight, so only one issue coroutine runs at a
        // time.
        if (_uiState.value.issuing) return
        _uiState.update { it.copy(issuing = true, issueError = false, offline = false) }
        viewModelScope.launch {
            val issued = MobileBackend.requestJoinCode(getApplication())
            // On a null result only the flags change, so any earlier code, QR and running jobs are
            // left in place.
            if (issued == null) {
                _uiState.update { it.copy(issuing = false, issueError = true) }
                return@launch
            }
            // The code, its QR and the TTL are set in one update, so the UI never shows a code
            // without its matching QR.
            _uiState.update {
                it.copy(
                    issuing = false,
                    code = issued.code,
                    qr = QRCodeDecoder.createQRCode(MobileBackend.joinQrPayload(issued.code), 600),
                    secondsLeft = issued.ttlSeconds
                )
            }
            // Both starters cancel their previous job, so reissuing restarts the timer and polls
            // only the newest code.
            startCountdown()
            startWaiting(issued.code)
        }
    }

    private fun startCountdown() {
        countdown?.cancel()
        countdown = viewModelScope.launch {
            // With a TTL of 60, this gives 60 ticks about a second apart before the loop ends at
            // 0.
            while (isActive && _uiState.value.secondsLeft > 0) {
                delay(1000)
                _uiState.update { it.copy(secondsLeft = (it.secondsLeft - 1).coerceAtLeast(0)) }
            }
            // expired: stop polling and clear the code
            waiting?.cancel()
            _uiState.update { it.copy(code = "", qr = null) }
        }
    }

    private fun startWaiting(code: String) {
        waiting?.cancel()
        waiting = viewModelScope.launch {
            while (isActive) {
                // The delay comes before the request, so the first check happens 3 seconds after
                // issue.
                delay(POLL_INTERVAL_MS)
                val res = MobileBackend.pollJoinStatus(getApplication(), code)
                // Any other status keeps polling, so the loop ends only on ACTIVE or on
                // cancellation by expiry, reissue or onCleared.
                if (res.status == MobileBackend.Status.ACTIVE) {
                    _uiState.update { it.copy(entered = true) }
                    break
                }
            }
        }
    }

    // ---- trusted device ----

    fun grantCode(code: String) {
        // Separators are dropped, so "123-456" becomes "123456". Input that is not exactly
        // CODE_LENGTH digits, or a call made while granting, does nothing.
        val digits = code.filter { it.isDigit() }
        if (digits.length != CODE_LENGTH || _uiState.value.granting) return
        _uiState.update { it.copy(granting = true, grantError = false, noSubscription = false, granted = false, offline = false) }
        viewModelScope.launch {
            val res = MobileBackend.grantLinkCode(getApplication(), digits)
            // Each outcome clears granting and sets one flag. For example, UNAVAILABLE sets
            // noSubscription, and any status not listed sets grantError.
            _uiState.update { s ->
                when (res.status) {
                    MobileBackend.Status.ACTIVE -> s.copy(granting = false, granted = true)
                    MobileBackend.Status.UNAVAILABLE -> s.copy(granting = false, noSubscription = true)
                    MobileBackend.Status.NETWORK_ERROR -> s.copy(granting = false, offline = true)
                    else -> s.copy(granting = false, grantError = true)
                }
            }
        }
    }

    /**
     * Link codes take the same path as manual entry, with the same digit filtering and guards.
     */
    fun grantFromLink(code: String) {
        grantCode(code)
    }

    override fun onCleared() {
        countdown?.cancel(); waiting?.cancel(); super.onCleared()
    }

    companion object { const val CODE_LENGTH = 6; private const val POLL_INTERVAL_MS = 3000L }
}
