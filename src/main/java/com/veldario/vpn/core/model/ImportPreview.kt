/*
 * Immutable summary of an import: optional detected name, server count, expiry and domain.
 */
package com.veldario.vpn.core.model

data class ImportPreview(
    val detectedName: String?,
    val serverCount: Int,
    val expiresAt: String,
    val domain: String,
)
