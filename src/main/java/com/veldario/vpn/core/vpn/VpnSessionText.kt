/*
 * Builds a session name from a label, falling back to a brand-based default and capping the result
 * at 64 characters.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.network.VeldarioRedactor

object VpnSessionText {
    private const val MAX_SESSION_NAME_LENGTH = 64
    private val whitespace = Regex("\\s+")
    private val DEFAULT_SESSION_NAME = "${AppBrand.current.nameEn} VPN"

    fun sessionName(label: String): String {
        val cleaned = VeldarioRedactor.redact(label).replace(whitespace, " ").trim()
        // If redaction left any marker, the whole label is discarded rather than partly shown.
        val visible = cleaned.takeUnless { it.contains("[redacted") }.orEmpty()
        return visible.ifBlank { DEFAULT_SESSION_NAME }.take(MAX_SESSION_NAME_LENGTH)
    }
}
