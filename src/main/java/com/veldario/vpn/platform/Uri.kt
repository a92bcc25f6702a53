/*
 * Wraps a string as a lazily parsed java.net.URI and exposes its parts as nullable properties, all
 * null when the string does not parse. Equality and hashing compare the raw string, so two
 * spellings of the same address are not equal.
 */
package com.veldario.vpn.platform

import androidx.compose.runtime.internal.StabilityInferred
import java.net.URI
import java.net.URLDecoder
import kotlin.text.Charsets

@StabilityInferred(parameters = 0)
class Uri private constructor(private val value: String) {

    private val parsed: URI? by lazy { runCatching { URI(value) }.getOrNull() }

    val scheme: String? get() = parsed?.scheme
    val host: String? get() = parsed?.host
    val path: String? get() = parsed?.path
    val encodedQuery: String? get() = parsed?.rawQuery
    val fragment: String? get() = parsed?.fragment

    fun getQueryParameter(name: String): String? {
        val raw = parsed?.rawQuery ?: return null
        // Decodes each key and value with UTF-8 and returns the first pair whose key equals name.
        // A pair without '=' gives an empty value, so in "a&b=2" name "a" yields "".
        for (pair in raw.split('&')) {
            val key = runCatching { URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8) }.getOrNull()
            if (key != name) continue
            // An undecodable value does not end the search; later pairs may still match.
            runCatching { URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8) }.getOrNull()?.let { return it }
        }
        return null
    }

    override fun toString(): String = value
    override fun equals(other: Any?): Boolean = other is Uri && other.value == value
    override fun hashCode(): Int = value.hashCode()

    companion object {
        @JvmStatic
        fun parse(value: String): Uri = Uri(value)
    }
}
