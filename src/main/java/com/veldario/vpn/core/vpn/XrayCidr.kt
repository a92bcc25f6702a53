package com.veldario.vpn.core.vpn

import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Validates a routing/firewall rule value: a bare IP literal with an optional prefix
 * (`9.9.9.9`, `8.8.8.8/32`, `6a11::/32`), or a geo-matcher reference
 * (`geoip:`/`ext:`/`ext-ip:`). Anything else is reported as invalid.
 */
object XrayCidr {

    /**
     * Only restricts the character set; values like "..." or "::" pass here, so the InetAddress
     * parse below is the real check.
     */
    private val LITERAL = Regex("^[0-9A-Fa-f:.]+$")

    fun isValid(rule: String): Boolean {
        // A leading `!` is Xray's negation prefix, not part of the IP.
        val r = rule.trimStart('!')
        // Matcher references are accepted without checking the name after the prefix.
        if (r.startsWith("geoip:") || r.startsWith("ext:") || r.startsWith("ext-ip:")) return true

        val ip = r.substringBefore('/')
        // A missing '/' and a trailing "/" with nothing after both give an empty prefix, which
        // counts as no prefix.
        val prefixText = r.substringAfter('/', "")
        if (!LITERAL.matches(ip)) return false
        // Without a ':' the value must be a dotted-quad IPv4 literal with exactly three dots,
        // which rejects typos like "8.8.8." or "1.1.1..1".
        if (":" !in ip && ip.count { it == '.' } != 3) return false

        val address = runCatching { InetAddress.getByName(ip) }.getOrNull() ?: return false
        val maxPrefix = if (address is Inet4Address) 32 else 128
        if (prefixText.isEmpty()) return true
        // Non-numeric prefixes fail here; "-1" parses but falls outside the range.
        val prefix = prefixText.toIntOrNull() ?: return false
        return prefix in 0..maxPrefix
    }

    /**
     * Scans a rendered Xray config for invalid rule values and final-rule actions.
     * Returns human-readable descriptions; empty means no problems were found.
     * Covers `routing.rules[].ip/source` and `outbounds[].settings.finalRules[].action/ip`.
     */
    fun problems(config: String): List<String> {
        // Both unparsable text and valid JSON that is not an object (such as an array) yield this
        // single problem.
        val root = runCatching { Json.parseToJsonElement(config) as? JsonObject }
            .getOrNull() ?: return listOf("config is not a JSON object")
        val out = mutableListOf<String>()

        fun check(path: String, value: JsonElement?) {
            value.asArray()?.forEach { item ->
                val rule = item.text() ?: return@forEach
                if (!isValid(rule)) out += "$path: $rule"
            }
        }

        (root["routing"] as? JsonObject)?.get("rules").asArray()?.forEachIndexed { i, rule ->
            val obj = rule as? JsonObject ?: return@forEachIndexed
            check("routing.rules[$i].ip", obj["ip"])
            check("routing.rules[$i].source", obj["source"])
        }
        root["outbounds"].asArray()?.forEach { outbound ->
            val obj = outbound as? JsonObject ?: return@forEach
            val tag = obj["tag"].text() ?: "?"
            val settings = obj["settings"] as? JsonObject ?: return@forEach
            settings["finalRules"].asArray()?.forEachIndexed { i, rule ->
                val ruleObj = rule as? JsonObject ?: return@forEachIndexed
                // A missing action becomes null and is reported as "action: null"; the match
                // ignores case.
                val action = ruleObj["action"].text()?.lowercase()
                if (action != "allow" && action != "block") {
                    out += "outbound $tag finalRules[$i].action: $action"
                }
                check("outbound $tag finalRules[$i].ip", ruleObj["ip"])
            }
        }
        return out
    }

    private fun JsonElement?.asArray(): JsonArray? = this as? JsonArray

    private fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.contentOrNull
}
