// Stand-in for the subscription panel (the `https://<panel host>/sub/<token>` links that the
// store, the gift and the account API hand out). It answers only tokens this stand-in issued,
// with the usual subscription-userinfo/profile-title headers and a base64 list of config links
// whose edge hosts are among the certificate's names: the start command points them at this
// machine, so the engine stand-in's timed connections reach this stand-in's own port.
package stubs.backend

import java.util.Base64
import java.util.UUID

class PanelConfig(val host: String, val port: Int, val remark: String, val link: String)

/** The config links of [sub]: one per edge, derived from its token. */
fun panelConfigs(sub: BackendState.PanelSub): List<PanelConfig> {
    val uuid = UUID.nameUUIDFromBytes(sub.token.toByteArray())
    return listOf("de" to "Germany", "nl" to "Netherlands", "fi" to "Finland").map { (code, country) ->
        val host = "edge-$code.vpn-service.example"
        val remark = "$country $code-1"
        val link = "vless://$uuid@$host:443?encryption=none&security=tls&sni=$host&type=ws&host=$host&path=%2Fws#" +
            remark.replace(" ", "%20")
        PanelConfig(host, 443, remark, link)
    }
}

fun panelRoutes(s: BackendState): List<Route> = listOf(
    Route("GET", "/sub/([^/]+)") { _, g ->
        val sub = s.panel[g[1]] ?: return@Route refuse(404, "subscription_not_found")
        if (sub.stopped) return@Route refuse(403, "subscription_disabled")
        val body = Base64.getEncoder().encodeToString(panelConfigs(sub).joinToString("\n") { it.link }.toByteArray())
        Reply(
            200,
            body.toByteArray(),
            mapOf(
                "subscription-userinfo" to "upload=0; download=${sub.usedBytes}; total=${sub.dataLimitBytes}; expire=${sub.expireAt / 1000}",
                "profile-title" to "base64:" + Base64.getEncoder().encodeToString(sub.label.toByteArray()),
            ) + listOfNotNull(sub.announce?.let { "announce" to "base64:" + Base64.getEncoder().encodeToString(it.toByteArray()) }),
            contentType = "text/plain; charset=utf-8",
        )
    },
)
