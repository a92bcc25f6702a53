package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.FinalMaskVariant
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.model.VpnRoute
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class XrayConfigTest {
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private val vmess = "vmess://" + b64(
        """{"v":"2","ps":"NL","add":"vm.example","port":"8443","id":"0c4a9d2e-1b7f-4a3e-9c1d-2f5e6a7b8c9d","aid":"0","net":"ws","path":"/v","host":"vm.example","tls":"tls"}""",
    )

    // URI, the protocol the model gets, the outbound protocol and its server address.
    private val cases = listOf(
        Triple("vless://0c4a9d2e-1b7f-4a3e-9c1d-2f5e6a7b8c9d@r.example:443?security=reality&type=tcp&sni=www.example.com&fp=chrome&pbk=cHVibGljLWtleQ&sid=ab12&flow=xtls-rprx-vision#DE", VpnProtocol.VlessReality, "vless" to "r.example"),
        Triple("vless://0c4a9d2e-1b7f-4a3e-9c1d-2f5e6a7b8c9d@cdn.example:443?security=tls&type=ws&path=%2Fws&host=cdn.example#TR", VpnProtocol.VlessWsCdn, "vless" to "cdn.example"),
        Triple(vmess, VpnProtocol.Vmess, "vmess" to "vm.example"),
        Triple("trojan://secret@tr.example:443?type=grpc&serviceName=svc&sni=tr.example#FR", VpnProtocol.TrojanTls, "trojan" to "tr.example"),
        Triple("ss://" + b64("chacha20-ietf-poly1305:pw") + "@ss.example:8388#SE", VpnProtocol.Shadowsocks, "shadowsocks" to "ss.example"),
        Triple("wireguard://cHJpdmF0ZQ@wg.example:51820?publickey=cHVibGlj&address=10.7.0.2%2F32#FI", VpnProtocol.WireGuard, "wireguard" to "wg.example:51820"),
    )

    private fun profile(raw: String?) = VpnProfile(
        id = "p", subscriptionId = "s", label = "L", protocol = VpnProtocol.Unknown,
        route = VpnRoute("placeholder.example", 443, "tcp"), redactedConfigPreview = "", rawConfig = raw,
    )

    private fun serverOf(outbound: JsonObject): String {
        val settings = outbound["settings"]!!.jsonObject
        val server = (settings["vnext"] ?: settings["servers"] ?: settings["peers"])!!.jsonArray[0].jsonObject
        return (server["address"] ?: server["endpoint"])!!.jsonPrimitive.content
    }

    @Test
    fun `each supported protocol becomes the proxy outbound the engine runs`() {
        for ((uri, protocol, expected) in cases) {
            assertEquals(protocol, XrayConfig.metadataForRuntimeConfig(uri)?.protocol, uri)
            val config = Json.parseToJsonElement(XrayConfig.forProfile(profile(uri))).jsonObject
            val outbounds = config["outbounds"]!!.jsonArray
            val proxy = outbounds[0].jsonObject
            assertEquals("proxy", proxy["tag"]!!.jsonPrimitive.content)
            assertEquals(expected.first, proxy["protocol"]!!.jsonPrimitive.content, uri)
            assertEquals(expected.second, serverOf(proxy), uri)
            assertEquals(listOf("proxy", "direct", "block", "dns-out"), outbounds.map { it.jsonObject["tag"]!!.jsonPrimitive.content })
            assertEquals("tun", config["inbounds"]!!.jsonArray[0].jsonObject["tag"]!!.jsonPrimitive.content)
        }
        val reality = Json.parseToJsonElement(XrayConfig.forProfile(profile(cases[0].first))).jsonObject
        val stream = reality["outbounds"]!!.jsonArray[0].jsonObject["streamSettings"]!!.jsonObject
        assertEquals("cHVibGljLWtleQ", stream["realitySettings"]!!.jsonObject["publicKey"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a subscription body keeps only its supported entries, plain or base64`() {
        val body = "# comment\nhttp://not.a.config\n${cases[3].first}\n${cases[1].first}"
        assertEquals(listOf(cases[3].first, cases[1].first), XrayConfig.supportedXrayUris(body))
        assertEquals(listOf(cases[3].first, cases[1].first), XrayConfig.supportedXrayUris(b64(body)))
        assertEquals(cases[3].first, XrayConfig.firstSupportedXrayUri(body))
    }

    @Test
    fun `an unusable profile fails to render and its config is not supported`() {
        val noKey = "vless://0c4a9d2e-1b7f-4a3e-9c1d-2f5e6a7b8c9d@r.example:443?security=reality&type=tcp"
        for (raw in listOf(null, "", "not a config", noKey, "vless://r.example:443")) {
            assertFailsWith<IllegalArgumentException>(raw.toString()) { XrayConfig.forProfile(profile(raw)) }
        }
        assertNull(XrayConfig.metadataForRuntimeConfig("not a config"))
        assertFalse(XrayConfig.isRuntimeSubscriptionUri(noKey))
    }

    @Test
    fun `the route-check form keeps the outbounds and drops the tunnel`() {
        val full = XrayConfig.forProfile(profile(cases[1].first), LocalProxyInfo("127.0.0.1", 20001, "u", "p"))
        val fullJson = Json.parseToJsonElement(full).jsonObject
        val appProxy = fullJson["inbounds"]!!.jsonArray[1].jsonObject
        assertEquals(20001, appProxy["port"]!!.jsonPrimitive.content.toInt())
        val probe = Json.parseToJsonElement(XrayConfig.forRouteCheck(full)).jsonObject
        assertFalse("inbounds" in probe)
        assertEquals(fullJson["outbounds"], probe["outbounds"])
        assertTrue((probe["routing"]!!.jsonObject["rules"] as JsonArray).isEmpty())
    }

    @Test
    fun `a shadowsocks link whose base64 holds a slash keeps its credentials and server`() {
        // "aes-256-gcm:k??" encodes with a slash, in the user info and in the whole legacy form.
        val sip002 = "ss://" + b64("aes-256-gcm:k??") + "@ss.example:8388/?plugin=#SE"
        val legacy = "ss://" + b64("aes-256-gcm:k??@ss.example:8388") + "#SE"
        for (uri in listOf(sip002, legacy)) {
            val config = Json.parseToJsonElement(XrayConfig.forProfile(profile(uri))).jsonObject
            val server = config["outbounds"]!!.jsonArray[0].jsonObject["settings"]!!.jsonObject["servers"]!!.jsonArray[0].jsonObject
            assertEquals("ss.example", server["address"]!!.jsonPrimitive.content, uri)
            assertEquals("8388", server["port"]!!.jsonPrimitive.content, uri)
            assertEquals("k??", server["password"]!!.jsonPrimitive.content, uri)
        }
    }

    @Test
    fun `the unsafe masking variant keeps certificate checks on`() {
        val masked = profile(cases[1].first).copy(finalMaskVariant = FinalMaskVariant.FinalMaskUnsafe)
        val config = Json.parseToJsonElement(XrayConfig.forProfile(masked)).jsonObject
        val stream = config["outbounds"]!!.jsonArray[0].jsonObject["streamSettings"]!!.jsonObject
        assertEquals("fragment", stream["sockopt"]!!.jsonObject["dialerProxy"]!!.jsonPrimitive.content)
        assertFalse("allowInsecure" in stream["tlsSettings"]!!.jsonObject)
    }
}
