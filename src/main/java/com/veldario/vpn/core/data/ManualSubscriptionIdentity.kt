package com.veldario.vpn.core.data

import com.veldario.vpn.core.network.SubscriptionSignatureV2
import com.veldario.vpn.core.vpn.XrayConfig
import java.util.Locale

/**
 * Stable identities of manually imported services. An id is derived from what the config points at
 * (protocol, server, transport), the source it came from and its row tag, never from credentials
 * or labels, so a panel that rotates a password or renames a row keeps the service's id.
 */
object ManualSubscriptionIdentity {
    private const val PREFIX = "manual-"
    private val VALID_ID = Regex("^manual-[A-Za-z0-9._:-]{1,90}$")

    /** A fresh row of a refresh, matched back to a row already held for the same source. */
    data class HeldRow(val id: String, val key: String, val rowTag: String, val rawConfig: String)

    fun isValid(id: String): Boolean = VALID_ID.matches(id)

    fun id(metadata: XrayConfig.Metadata, sourceUrl: String, rowTag: String): String =
        PREFIX + hash(listOf(routeKey(metadata), sourceUrl.trim(), rowTag.trim()).joinToString("|"))

    /** The id older builds gave a config: the same inputs without the row tag. */
    fun legacyId(metadata: XrayConfig.Metadata, sourceUrl: String): String =
        PREFIX + hash(listOf(routeKey(metadata), sourceUrl.trim()).joinToString("|"))

    /**
     * Ties together the services imported from one source; "" for a config pasted inline
     * without a group signature.
     */
    fun serviceGroupId(sourceUrl: String, groupSignature: String): String {
        val source = sourceUrl.trim()
        return when {
            source.isNotEmpty() -> "group-" + hash(source)
            groupSignature.isNotBlank() -> "group-" + groupSignature.trim().take(24)
            else -> ""
        }
    }

    /** The route a config points at, or null when it is not a supported config. */
    fun semanticKeyOrNull(rawConfig: String): String? =
        runCatching { XrayConfig.metadataForRuntimeConfig(rawConfig) }.getOrNull()?.let(::routeKey)

    /** Fingerprint of a whole fetched group; "" when none of its configs is supported. */
    fun groupSignature(configs: List<String>): String {
        val keys = configs.mapNotNull(::semanticKeyOrNull).sorted()
        if (keys.isEmpty()) return ""
        return hash(keys.joinToString("\n"))
    }

    /**
     * One tag per config: its route fingerprint, with the occurrence number appended when the same
     * route appears more than once in the group.
     */
    fun rowTags(configs: List<String>): List<String> {
        val seen = HashMap<String, Int>()
        return configs.mapIndexed { index, raw ->
            val base = semanticKeyOrNull(raw)?.let { "r" + hash(it).take(10) } ?: "row$index"
            val occurrence = (seen[base] ?: 0) + 1
            seen[base] = occurrence
            if (occurrence == 1) base else "$base-$occurrence"
        }
    }

    /**
     * Fresh row index → id of the held row it continues. A held row with the same tag and route
     * is taken first, then one with the same route; each held row continues at most one fresh row.
     */
    fun continuations(configs: List<String>, freshTags: List<String>, heldRows: List<HeldRow>): Map<Int, String> {
        val out = LinkedHashMap<Int, String>()
        val free = heldRows.toMutableList()
        val keys = configs.map(::semanticKeyOrNull)
        for (index in configs.indices) {
            val key = keys[index] ?: continue
            val match = free.firstOrNull { it.key == key && it.rowTag == freshTags.getOrNull(index) } ?: continue
            out[index] = match.id
            free.remove(match)
        }
        for (index in configs.indices) {
            if (index in out) continue
            val key = keys[index] ?: continue
            val match = free.firstOrNull { it.key == key } ?: continue
            out[index] = match.id
            free.remove(match)
        }
        return out
    }

    private fun routeKey(metadata: XrayConfig.Metadata): String {
        val route = metadata.route
        return listOf(
            metadata.protocol.name,
            route.host.trim().lowercase(Locale.ROOT),
            route.port.toString(),
            route.transport.trim().lowercase(Locale.ROOT),
            route.sni?.trim()?.lowercase(Locale.ROOT).orEmpty(),
            route.path?.trim().orEmpty(),
        ).joinToString("|")
    }

    private fun hash(value: String): String =
        SubscriptionSignatureV2.sha256Hex(value.toByteArray(Charsets.UTF_8)).take(24)
}
