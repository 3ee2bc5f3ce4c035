package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.Utils
import com.tencent.mmkv.MMKV
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AngConfigManagerTest {
    private val m = AngConfigManager

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        MmkvManager.decodeSubscriptions().forEach { MmkvManager.removeSubscription(it.guid) }
        MmkvManager.decodeServerList().forEach { MmkvManager.removeServer(it) }
    }

    private fun servers(subId: String) = MmkvManager.decodeServerList().mapNotNull { MmkvManager.decodeServerConfig(it) }
        .filter { it.subscriptionId == subId }

    @Test
    fun everyLinkTypeRoundTrips() {
        val vmess = """{"v":"2","ps":"VM 1","add":"vm.example.com","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811",
            |"aid":"0","scy":"auto","net":"ws","type":"none","host":"h.example.com","path":"/ws","tls":"tls","sni":"s.example.com","fp":"chrome"}""".trimMargin()
        val ss = Base64.encodeToString("aes-256-gcm:pa:ss".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val links = mapOf(
            EConfigType.VMESS to "vmess://" + Utils.encode(vmess),
            EConfigType.VLESS to "vless://b831381d-6324-4d53-ad4f-8cda48b30811@example.com:443?encryption=none&security=reality" +
                "&sni=a.com&fp=chrome&pbk=KEY&sid=ab12&flow=xtls-rprx-vision&type=grpc#My%20Server",
            EConfigType.TROJAN to "trojan://p%40ss@[2001:db8::1]:443?type=ws&host=h.com&path=%2Fws&sni=h.com&allowInsecure=1#T+1",
            EConfigType.HYSTERIA2 to "hy2://pw@h.com:8443?sni=s&obfs=salamander&obfs-password=op&insecure=1&pinSHA256=AB#H2",
            EConfigType.SOCKS to "socks://dXNlcjpwYXNz@1.2.3.4:1080#S",
            EConfigType.HTTP to "http://u:p@1.2.3.4:8080#H",
            EConfigType.WIREGUARD to "wireguard://aGVsbG8+/w%3D@wg.com:51820?publickey=PK%2B%3D&address=10.0.0.2%2F32&reserved=1,2,3&mtu=1280#W",
            EConfigType.SHADOWSOCKS to "ss://$ss@ss.example.com:8388#SS%20%F0%9F%87%A9%F0%9F%87%AA",
        )
        val parsed = links.mapValues { (type, link) ->
            val p = m.parseShareLink(link, "sub1")
            assertNotNull(link, p)
            assertEquals(type, p!!.configType)
            assertEquals("sub1", p.subscriptionId)
            val again = m.shareLink(p)!!
            assertEquals(again, p, m.parseShareLink(again, "sub1"))
            p
        }
        with(parsed.getValue(EConfigType.VMESS)) { assertEquals(listOf("VM 1", "vm.example.com", "443", "ws", "tls"), listOf(remarks, server, serverPort, network, security)) }
        with(parsed.getValue(EConfigType.VLESS)) { assertEquals(listOf("My Server", "reality", "KEY", "ab12", "grpc"), listOf(remarks, security, publicKey, shortId, network)) }
        with(parsed.getValue(EConfigType.TROJAN)) { assertEquals(listOf("T+1", "2001:db8::1", "p@ss", "/ws"), listOf(remarks, server, password, path)); assertEquals(true, insecure) }
        with(parsed.getValue(EConfigType.HYSTERIA2)) { assertEquals(listOf("pw", "op", "AB"), listOf(password, obfsPassword, pinnedCA256)) }
        with(parsed.getValue(EConfigType.SOCKS)) { assertEquals(listOf("user", "pass"), listOf(username, password)) }
        with(parsed.getValue(EConfigType.WIREGUARD)) { assertEquals(listOf("aGVsbG8+/w=", "PK+=", "10.0.0.2/32"), listOf(password, publicKey, localAddress)); assertEquals(1280, mtu) }
        with(parsed.getValue(EConfigType.SHADOWSOCKS)) { assertEquals(listOf("aes-256-gcm", "pa:ss", "SS \uD83C\uDDE9\uD83C\uDDEA"), listOf(method, password, remarks)) }
        assertEquals("[2001:db8::1]:443", m.generateDescription(parsed.getValue(EConfigType.TROJAN)))
        assertEquals(null, m.shareLink(ProfileItem(EConfigType.CUSTOM, json = "{}")))
    }

    @Test
    fun shadowsocksLegacyBase64Form() {
        val p = m.parseShareLink("ss://" + Utils.encode("chacha20-ietf-poly1305:p@ss:w@1.2.3.4:8388") + "#Old%20one")!!
        assertEquals(listOf("chacha20-ietf-poly1305", "p@ss:w", "1.2.3.4", "8388", "Old one"), listOf(p.method, p.password, p.server, p.serverPort, p.remarks))
    }

    @Test
    fun subscriptionUpdate() {
        val web = MockWebServer()
        val body = "vless://id1@de.example.com:443?type=tcp#DE-1\nvless://id2@us.example.com:443#US-1\ntrojan://pw@de2.example.com:443#DE-2\n"
        web.enqueue(MockResponse().setBody(Utils.encode(body)).addHeader("Subscription-Userinfo", "upload=100; download=200; total=1000; expire=1700000000"))
        web.start()
        try {
            val item = SubscriptionItem(remarks = "S", url = web.url("/sub").toString(), filter = "DE")
            MmkvManager.encodeSubscription("g1", item)
            MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.SOCKS, subscriptionId = "g1", remarks = "old"))
            val r = m.updateConfigViaSub(SubscriptionCache("g1", item))
            assertEquals(AngConfigManager.SubscriptionUpdateResult(configCount = 2, successCount = 1), r)
            assertEquals("vv/1.0", web.takeRequest().getHeader("User-Agent"))
            assertEquals(listOf("DE-1", "DE-2"), servers("g1").map { it.remarks })
            val saved = MmkvManager.decodeSubscription("g1")!!
            assertEquals(listOf(300L, 1000L, 1700000000L), listOf(saved.usedTraffic, saved.totalTraffic, saved.expireAt))
            assert(saved.lastUpdated > 0)

            val off = SubscriptionCache("g2", item.copy(enabled = false))
            assertEquals(AngConfigManager.SubscriptionUpdateResult(skipCount = 1), m.updateConfigViaSub(off))
            assertEquals(1, web.requestCount)
        } finally {
            web.shutdown()
        }
    }

    @Test
    fun batchImport() {
        val text = "https://sub.example.com/api?token=1\nvless://id@a.com:443#A\nhttp://u:p@1.2.3.4:8080#P\n"
        assertEquals(2 to 1, m.importBatchConfig(text, "", true))
        assertEquals(2 to 0, m.importBatchConfig(text, "", false))
        assertEquals(listOf("A", "P"), servers("").map { it.remarks })
        val sub = MmkvManager.decodeSubscriptions().single().subscription
        assertEquals("sub.example.com" to "https://sub.example.com/api?token=1", sub.remarks to sub.url)

        val json = """{"remarks":"My JSON","outbounds":[]}"""
        assertEquals(1 to 0, m.importBatchConfig(json, "x", true))
        val guid = MmkvManager.decodeServerList().first { MmkvManager.decodeServerConfig(it)?.subscriptionId == "x" }
        assertEquals(EConfigType.CUSTOM to "My JSON", MmkvManager.decodeServerConfig(guid)!!.let { it.configType to it.remarks })
        assertEquals(json, m.fullConfig(guid))
        assertEquals(1 to 0, m.importBatchConfig(Utils.encode("trojan://pw@t.com:443#T"), "y", true))
    }
}
