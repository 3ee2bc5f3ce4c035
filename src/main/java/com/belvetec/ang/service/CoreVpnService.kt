/*
 * Runs the VPN as a started service: start and stop send intents, onStartCommand routes them, and
 * startVpn turns the selected server's fullConfig into a tun device plus a running ProxyCore. The
 * running flag lives in the companion so the UI can observe it across service instances, and it is
 * set only after both the tun and the core are up.
 */
package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.Brand
import com.belvetec.ang.util.LogUtil
import corestub.ProxyCore
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The VPN: opens the tun device and runs the core with the selected server's config. */
class CoreVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) stopVpn(startId) else startVpn()
        return START_NOT_STICKY
    }

    private fun startVpn() {
        // A repeated start while running does nothing, so a restart must stop first.
        if (_running.value) return
        val config = MmkvManager.getSelectServer()?.let { AngConfigManager.fullConfig(it) }
        val fd = config?.let {
            // The tun gets a fixed /30 address, MTU 1500 and a default route, so all IPv4 traffic
            // enters it; no config means no tun.
            Builder().setSession(Brand.name).setMtu(1500)
                .addAddress(InetAddress.getByName("10.10.14.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
        }
        // establish() returns null when VPN permission was not granted; either failure closes any
        // tun and stops the service.
        if (fd == null || !ProxyCore.start(config)) {
            LogUtil.w(AppConfig.TAG, "VPN not started")
            fd?.close()
            stopSelf()
            return
        }
        tun = fd
        _running.value = true
    }

    // A start queued after this stop (restart) keeps the service: stopSelf(startId) yields to it.
    private fun stopVpn(startId: Int = -1) {
        ProxyCore.stop()
        tun?.close()
        tun = null
        _running.value = false
        stopSelf(startId)
    }

    override fun onDestroy() {
        if (_running.value) stopVpn()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "com.belvetec.ang.action.STOP"
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()

        fun start(context: Context) { context.startService(Intent(context, CoreVpnService::class.java)) }
        fun stop(context: Context) { context.startService(Intent(context, CoreVpnService::class.java).setAction(ACTION_STOP)) }
    }
}
