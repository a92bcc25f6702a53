// Stand-in for the telemetry intake (diagnostics, config health, config speed, device register,
// the legacy bug-report form), the config rankings and carrier ranks computed from the speed
// samples received, the feature switches, the network-status banner, and the update manifest
// host. The manifest offers no newer build and carries no signature (the signing key is not
// here), which the app reads as up to date.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val APPS = "/api/v0/apps/([^/]+)"

fun telemetryRoutes(s: BackendState): List<Route> {
    /** Accepts a batch under [listKey]; a body without that list is a 400. */
    fun intake(kind: String, listKey: String): (Call, List<String>) -> Reply = { call, _ ->
        val items = call.json()[listKey] as? JsonArray ?: throw BadRequest("${listKey}_required")
        s.received.merge(kind, items.size, Int::plus)
        if (kind == "config_speed") {
            items.mapNotNull { it as? JsonObject }.forEach { sample ->
                val key = sample.str("config_key") ?: return@forEach
                val kbps = sample.str("download_kbps")?.toDoubleOrNull()?.toInt() ?: return@forEach
                if (sample.str("reachable") != "false") s.speeds.getOrPut(key) { mutableListOf() } += kbps
            }
        }
        ok(buildJsonObject { put("ok", true); put("accepted", items.size) })
    }

    fun scores(): List<Pair<String, Int>> =
        s.speeds.map { (key, samples) -> key to samples.average().toInt() }.sortedByDescending { it.second }

    val manifest: (Call, List<String>) -> Reply = { _, _ ->
        s.received.merge("update_manifest", 1, Int::plus)
        ok(buildJsonObject {
            put("available", false)
            put("version_name", "3.0.2")
            put("version_code", 690)
            put("min_supported_code", 0)
            put("mandatory", false)
        })
    }

    return listOf(
        Route("POST", "/api/v0/app/diagnostics", intake("diagnostics", "events")),
        Route("POST", "$APPS/diagnostics", intake("diagnostics", "events")),
        Route("POST", "/api/v0/config-health", intake("config_health", "events")),
        Route("POST", "$APPS/config-health", intake("config_health", "events")),
        Route("POST", "/api/v0/app/config-speed", intake("config_speed", "samples")),
        Route("POST", "$APPS/config-speed", intake("config_speed", "samples")),
        Route("POST", "/api/v0/app/crash", intake("crash", "reports")),
        Route("POST", "(?:/api/v0/app|$APPS)/device/register") { call, _ ->
            call.json().str("install_id")?.takeIf { it.isNotBlank() } ?: throw BadRequest("install_id_required")
            s.received.merge("device_register", 1, Int::plus)
            ok(buildJsonObject { put("ok", true) })
        },
        Route("POST", "/api/v0/app/bug-report") { call, _ ->
            val body = call.json()
            val key = body.str("dedup_key")?.takeIf { it.isNotBlank() } ?: throw BadRequest("dedup_key_required")
            val duplicate = s.reports.containsKey("legacy:$key")
            if (!duplicate) s.reports["legacy:$key"] = mapOf("ticket_ref" to "B-" + BackendState.sha256(key).take(6).uppercase())
            ok(buildJsonObject { put("ok", true); put("duplicate", duplicate); put("ticket_ref", s.reports.getValue("legacy:$key")["ticket_ref"]) })
        },
        Route("GET", "/api/v0/app/config-rankings") { _, _ ->
            val ranked = scores()
            ok(buildJsonObject {
                put("available", ranked.isNotEmpty())
                putJsonArray("rankings") {
                    ranked.forEach { (key, kbps) -> add(buildJsonObject { put("route_key", key); put("score_kbps", kbps) }) }
                }
            })
        },
        Route("GET", "$APPS/route-ranks") { call, _ ->
            val ranked = scores()
            val best = ranked.firstOrNull()?.second?.coerceAtLeast(1) ?: 1
            ok(buildJsonObject {
                put("available", ranked.isNotEmpty())
                call.query["asn"]?.toIntOrNull()?.let { put("asn", it) }
                putJsonArray("routes") {
                    ranked.forEach { (key, kbps) ->
                        add(buildJsonObject {
                            put("route_hash", BackendState.sha256(key).take(16))
                            put("score", kbps.toDouble() / best)
                        })
                    }
                }
            })
        },
        // No incident is open on this stand-in.
        Route("GET", "$APPS/net-status") { _, _ -> ok(buildJsonObject { put("active", false) }) },
        Route("GET", "$APPS/latest-version") { call, _ ->
            ok(buildJsonObject {
                put("available", false)
                put("version_name", "3.0.2")
                put("version_code", call.query["version_code"]?.toIntOrNull() ?: 690)
                putJsonObject("features") {
                    put("carrier_rank", true)
                    put("net_status", true)
                    put("renew_center", true)
                    put("referral", false)
                    put("sub_sig_strict", false)
                    put("site_rules_off", false)
                }
            })
        },
        Route("GET", "/apps/windows(?:/[a-z]+)?/latest.json", manifest),
    )
}
