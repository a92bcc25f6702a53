package com.veldario.vpn.core.network

import kotlinx.serialization.json.JsonElement

internal fun String?.isPresent(): Boolean = !this.isNullOrBlank()

internal fun String?.safeDebug(): String? = this?.let(VeldarioRedactor::redact)

/**
 * Sorting after redaction keeps the debug key order stable.
 */
internal fun Map<String, JsonElement>.debugKeys(): List<String> =
  keys.map { VeldarioRedactor.redact(it) }.sorted()

// The same three helpers in call form, as most DTO toString methods use them.
@JvmName("isPresentOf")
internal fun isPresent(value: String?): Boolean = value.isPresent()

@JvmName("safeDebugOf")
internal fun safeDebug(value: String?): String? = value.safeDebug()

@JvmName("debugKeysOf")
internal fun debugKeys(value: Map<String, JsonElement>): List<String> = value.debugKeys()
