package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.SiteRulesMode

/**
 * Готовый список правил. [pasteText] — его записи построчно, для вставки
 * в форму ввода. Название — на двух языках.
 */
data class SiteRulePreset(
    val id: String,
    val mode: SiteRulesMode,
    val titleFa: String,
    val titleEn: String,
    val entries: List<String>,
) {
    /**
     * One entry per line, with no trailing newline; an empty list gives an empty string.
     */
    val pasteText: String get() = entries.joinToString("\n")
}
