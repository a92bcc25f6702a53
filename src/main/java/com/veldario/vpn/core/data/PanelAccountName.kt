package com.veldario.vpn.core.data

import com.veldario.vpn.core.network.VeldarioRedactor

/**
 * The panel's account name — the leading part of a profile title
 * ("<account> · <plan>"), e.g. "Veldario · 30 Days" → "Veldario". The result is redacted
 * and capped at [MAX_ACCOUNT_NAME_LENGTH] characters.
 *
 * Returns null when the title is missing or leaves no name.
 */
fun panelAccountName(profileTitle: String?): String? {
    val title = profileTitle?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Only the first non-blank segment counts. For "★ #Veldario | Pro", the segment is "★
    // #Veldario ", which becomes "Veldario". Leading punctuation is dropped, but trailing
    // punctuation is kept.
    val lead = title.split(*TITLE_SEPARATORS).firstOrNull { it.isNotBlank() }.orEmpty()
        .dropWhile { it.isLeadingMark() }
        .dropLastWhile { it.isTrailingMark() }
        .ifEmpty { return null }
    // Redacts before capping, then trims again because the cut may end on whitespace. An empty
    // result gives null.
    return VeldarioRedactor.redact(lead)
        .take(MAX_ACCOUNT_NAME_LENGTH)
        .trim()
        .takeIf { it.isNotEmpty() }
}

// Separators the panel uses between the brand and the plan in a profile title.
private val TITLE_SEPARATORS = charArrayOf('·', '•', '∙', '⋅', '|')
private const val MAX_ACCOUNT_NAME_LENGTH = 80

private fun Char.isTrailingMark(): Boolean =
    isWhitespace() ||
        category in FRAME_CATEGORIES

private fun Char.isLeadingMark(): Boolean =
    isTrailingMark() || category == CharCategory.OTHER_PUNCTUATION

private val FRAME_CATEGORIES: Set<CharCategory> = setOf(
    CharCategory.OTHER_SYMBOL,
    CharCategory.MATH_SYMBOL,
    CharCategory.MODIFIER_SYMBOL,
    CharCategory.NON_SPACING_MARK,
    CharCategory.ENCLOSING_MARK,
    CharCategory.FORMAT,
    CharCategory.SURROGATE,
    CharCategory.CONTROL,
)
