/*
 * Lists the server types a user can create by hand, pairing each with a string resource for its
 * label and the integer value of the matching EConfigType.
 */
package com.belvetec.ang.ui.main

import androidx.annotation.StringRes
import com.belvetec.ang.R
import com.belvetec.ang.enums.EConfigType

/**
 * type stores the Int value of EConfigType, not the enum constant.
 */
enum class ManualProfile(@StringRes val labelRes: Int, val type: Int) {
    Vmess(R.string.proto_vmess, EConfigType.VMESS.value),
    Vless(R.string.proto_vless, EConfigType.VLESS.value),
    Trojan(R.string.proto_trojan, EConfigType.TROJAN.value),
    Shadowsocks(R.string.proto_shadowsocks, EConfigType.SHADOWSOCKS.value),
    Socks(R.string.proto_socks, EConfigType.SOCKS.value),
    Http(R.string.proto_http, EConfigType.HTTP.value),
    WireGuard(R.string.proto_wireguard, EConfigType.WIREGUARD.value),
    Hysteria2(R.string.proto_hysteria2, EConfigType.HYSTERIA2.value),
    PolicyGroup(R.string.proto_policy_group, EConfigType.POLICYGROUP.value),
    ProxyChain(R.string.proto_proxy_chain, EConfigType.PROXYCHAIN.value),
}
