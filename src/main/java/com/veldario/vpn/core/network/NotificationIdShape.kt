/*
 * Decides whether a notification id may pass as-is: either a known prefix with strict characters,
 * or text the redactor leaves unchanged.
 */
package com.veldario.vpn.core.network

object NotificationIdShape {
    val VERBATIM_PREFIXES = listOf(
        "app_broadcast:",
        "user:",
        "subscription-alert:"
    )
    const val MAX_LENGTH = 200
    private val idCharacters = Regex("[A-Za-z0-9_.:-]+")

    // Ids shaped like a card number are never passed through verbatim.
    private val dashedCard = Regex("""\d{4}-\d{4}-\d{4}-\d""")

    fun isSafe(id: String): Boolean = isVerbatim(id) || VeldarioRedactor.redact(id) == id

    /**
     * A bare prefix such as "user:" fails, since something must follow it.
     */
    fun isVerbatim(id: String): Boolean =
        id.length <= MAX_LENGTH &&
            VERBATIM_PREFIXES.any { prefix -> id.startsWith(prefix) && id.length > prefix.length } &&
            idCharacters.matches(id) &&
            !dashedCard.containsMatchIn(id)
}
