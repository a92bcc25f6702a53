package com.veldario.vpn.core.data

import com.veldario.vpn.core.network.VeldarioRedactor
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

private const val MAX_MANUAL_LABEL_LENGTH = 80

/** A stored or typed label made safe to show and keep: redacted, trimmed, capped; null when blank. */
internal fun safeManualLabel(label: String): String? =
    VeldarioRedactor.redact(label.trim()).trim().take(MAX_MANUAL_LABEL_LENGTH).takeIf { it.isNotBlank() }

/**
 * The label of one imported config: the nickname (numbered when the import holds several
 * configs), else the config's own remark, else the panel's profile title (numbered), else the
 * server host.
 */
internal fun manualLabel(
    nickname: String?,
    uri: URI?,
    importIndex: Int,
    importedCount: Int,
    profileTitle: String?,
    fromSource: Boolean,
): String {
    val number = if (importedCount > 1) " ${importIndex + 1}" else ""
    val remark = uri?.rawFragment
        ?.let { runCatching { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }.getOrDefault(it) }
    return nickname?.let { safeManualLabel(it) }?.let { it + number }
        ?: remark?.let(::safeManualLabel)
        ?: profileTitle?.takeIf { fromSource }?.let(::safeManualLabel)?.let { it + number }
        ?: uri?.host?.let(::safeManualLabel)
        ?: "Imported config$number"
}

/**
 * Whether a stored label is only the import nickname (the group name, numbered or not), which is
 * rebuilt from the config on load instead of being kept.
 */
internal fun isNicknameOnlyLabel(record: ManualSubscriptionRecord, rawConfig: String): Boolean {
    val nick = record.groupName.trim()
    if (nick.isEmpty() || rawConfig.isBlank()) return false
    val label = record.label.trim()
    return label == nick || (label.startsWith("$nick ") && label.removePrefix("$nick ").all(Char::isDigit))
}

internal fun manualImportMessage(importedCount: Int): String =
    if (importedCount == 1) "manual_config_imported" else "manual_configs_imported"
