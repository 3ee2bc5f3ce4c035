package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/** One server. [password] holds the id of VMESS/VLESS and the password or secret of the others. */
data class ProfileItem(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var description: String? = null,
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var method: String? = null,
    var username: String? = null,
    var flow: String? = null,
    var network: String? = null,
    var headerType: String? = null,
    var host: String? = null,
    var path: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var alpn: String? = null,
    var fingerPrint: String? = null,
    var insecure: Boolean? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var pinnedCA256: String? = null,
    var obfsPassword: String? = null,
    /** WireGuard: private key in [password], peer key in [publicKey]. */
    var localAddress: String? = null,
    var reserved: String? = null,
    var mtu: Int? = null,
    /** CUSTOM: the whole JSON config. */
    var json: String? = null,
    /** POLICYGROUP / PROXYCHAIN: member server guids, in order. */
    var members: List<String>? = null,
)
