package com.veldario.vpn.core.network

import kotlinx.serialization.json.JsonElement

private fun String?.isPresent(): Boolean = !this.isNullOrBlank()

private fun String?.safeDebug(): String? = this?.let(VeldarioRedactor::redact)

/**
 * Sorting after redaction keeps the debug key order stable.
 */
private fun Map<String, JsonElement>.debugKeys(): List<String> =
  keys.map { VeldarioRedactor.redact(it) }.sorted()
