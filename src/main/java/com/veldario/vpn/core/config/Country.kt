package com.veldario.vpn.core.config

/**
 * A country with its code, English and Persian names and flag.
 */
data class Country(
    val code: String,          // "US", "" = unknown
    val englishName: String,
    val persianName: String,
    val flag: String,
) {
    /**
     * A blank code marks an unknown country.
     */
    val isKnown: Boolean get() = code.isNotBlank()
    /** A resolved name exists (EN differs from the bare-code fallback). */
    val isNamed: Boolean get() = isKnown && englishName != code

    /**
     * The match is case-sensitive, so "fa-IR" gets Persian but "FA" gets English.
     */
    fun displayName(languageTag: String): String =
        if (languageTag.startsWith("fa")) persianName else englishName
}
