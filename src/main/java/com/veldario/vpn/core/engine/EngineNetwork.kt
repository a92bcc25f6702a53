/*
 * Parses the engine's JSON `network` push into an immutable EngineNetwork value, and supplies a
 * fixed fallback for when no push has been parsed yet.
 */
package com.veldario.vpn.core.engine

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A parsed `network` push. */
data class EngineNetwork(
    val online: Boolean,
    val interfaceIndex: Int,
    val interfaceName: String,
    val kind: String,
    val hasIPv4: Boolean,
    val hasIPv6: Boolean,
    val changedAtMs: Long,
) {
    /**
     * The fallback reports online with IPv4 only and changedAtMs 0, so it reads as a usable
     * network.
     */
    companion object {
        /** Fallback state used when no network info is known yet. */
        val unknown = EngineNetwork(
            online = true, interfaceIndex = 0, interfaceName = "",
            kind = "other", hasIPv4 = true, hasIPv6 = false, changedAtMs = 0L,
        )

        /**
         * A missing or non-numeric interfaceIndex or changedAtMs becomes 0. A missing name becomes
         * "" and a missing kind becomes "other", the same values unknown uses.
         */
        fun from(o: JsonObject) = EngineNetwork(
            online = o.bool("online"),
            interfaceIndex = o["interfaceIndex"]?.jsonPrimitive?.intOrNull ?: 0,
            interfaceName = o.string("interfaceName") ?: "",
            kind = o.string("kind") ?: "other",
            hasIPv4 = o.bool("hasIPv4"),
            hasIPv6 = o.bool("hasIPv6"),
            changedAtMs = o["changedAtMs"]?.jsonPrimitive?.longOrNull ?: 0L,
        )
    }
}
