package com.veldario.vpn.core.vpn

/** Результат разбора одной строки ввода. */
sealed interface SiteRuleParse {
    /** Принято: запись [entry]. */
    data class Accepted(val entry: String, val needsVpn: Boolean = false) : SiteRuleParse

    /** Отклонено; [input] — исходная строка, [error] — причина. */
    data class Rejected(val input: String, val error: SiteRuleError) : SiteRuleParse

    /** Строка пропущена, ничего не добавляется. */
    data object Ignored : SiteRuleParse
}
