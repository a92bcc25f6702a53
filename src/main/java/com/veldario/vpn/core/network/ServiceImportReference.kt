/*
 * Turns pasted text into one allowlisted subscription link, or rejects it.
 * serviceImportReferenceForSubmit tries three passes in turn: the whole trimmed input, then links
 * wrapped in its query, path or scheme-specific part, then any https link found in the text. It
 * then repeats them over percent-decoded forms and returns the first hit. Every accepted value
 * goes through normalizedHttpsSubscriptionUrl before the allowlist check. The other public
 * functions are throwing and boolean wrappers around it.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

// User-facing reject copy for the current brand, listing its subscription hosts.
val SUBSCRIPTION_ALLOWLIST_REJECT_MESSAGE: String =
    subscriptionAllowlistRejectMessage(AppBrand.current)

fun subscriptionAllowlistRejectMessage(brand: AppBrand): String {
    // Each host becomes an https prefix. The same list appears in both language halves, each with
    // its own joiner word.
    val urls = brand.subscriptionHosts.map { "https://$it" }
    return "فقط لینک اشتراک ${brand.nameEn} پذیرفته می‌شود. " +
        "آدرس باید با ${urls.joinToString(" یا ")} شروع شود." +
        " | Only a ${brand.nameEn} subscription link is accepted. " +
        "It must start with ${urls.joinToString(" or ")}."
}

fun normalizeServiceImportReference(value: String): String {
    val cleaned = serviceImportReferenceForSubmit(value)
    // require throws IllegalArgumentException, so the caller receives the user-facing reject copy
    // as the exception message.
    require(cleaned != null) {
        SUBSCRIPTION_ALLOWLIST_REJECT_MESSAGE
    }
    return cleaned
}

fun isSupportedServiceImportReference(value: String): Boolean = serviceImportReferenceForSubmit(value) != null

fun serviceImportReferenceForSubmit(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return null

    // A direct match wins. An allowlisted link that itself carries a url= parameter is returned
    // whole, not replaced by the inner value.
    supportedImportReference(trimmed)?.let { return it }
    wrappedImportReferenceCandidates(trimmed)
        .firstNotNullOfOrNull(::supportedImportReference)
        ?.let { return it }

    httpsUrlCandidates(trimmed)
        .firstNotNullOfOrNull(::normalizedHttpsSubscriptionUrl)
        ?.let { return it }

    // decodedTextCandidates drops the raw input already tried above, so only text that decoding
    // actually changed repeats the passes.
    decodedTextCandidates(trimmed).forEach { candidate ->
        supportedImportReference(candidate)?.let { return it }
        wrappedImportReferenceCandidates(candidate)
            .firstNotNullOfOrNull(::supportedImportReference)
            ?.let { return it }
        httpsUrlCandidates(candidate)
            .firstNotNullOfOrNull(::normalizedHttpsSubscriptionUrl)
            ?.let { return it }
    }

    return null
}

// Subscriptions carry an https link only; no config rows are accepted at submit time.
fun serviceImportConfigRowsForSubmit(value: String): List<String> = emptyList()

private fun supportedImportReference(value: String): String? {
    val trimmed = trimCopiedUrlDelimiters(value.trim())
    if (trimmed.isBlank()) return null
    return normalizedHttpsSubscriptionUrl(trimmed)
}

private fun httpsUrlCandidates(value: String): Sequence<String> =
    HTTPS_URL.findAll(value)
        .map { trimCopiedUrlDelimiters(it.value) }
        .filter { it.isNotBlank() }

private fun wrappedImportReferenceCandidates(value: String): Sequence<String> {
    // Input that does not parse as a URI yields no wrapped candidates instead of failing the
    // lookup.
    val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return emptySequence()

    val fromQuery = uri.rawQuery
        ?.let { queryParameterValues(it, WRAPPED_SUBSCRIPTION_QUERY_KEYS) }
        .orEmpty()
    val fromPath = uri.rawPath
        ?.let { decodedCandidates(it) }
        .orEmpty()
    val fromSchemeSpecificPart = uri.rawSchemeSpecificPart
        ?.let { decodedCandidates(it) }
        .orEmpty()

    return (fromQuery + fromPath + fromSchemeSpecificPart)
        .asSequence()
        .map { trimCopiedUrlDelimiters(it.trim()) }
        .filter { it.isNotBlank() }
}

private fun queryParameterValues(query: String, keys: Set<String>): List<String> =
    query.split('&')
        .asSequence()
        .mapNotNull { pair ->
            val key = pair.substringBefore('=', missingDelimiterValue = "")
            val value = pair.substringAfter('=', missingDelimiterValue = "")
            if (percentDecodeOrNull(key)?.lowercase(Locale.ROOT) in keys && value.isNotBlank()) {
                percentDecodeOrNull(value)
            } else {
                null
            }
        }
        .flatMap { decodedCandidates(it).asSequence() }
        .toList()

private fun decodedTextCandidates(value: String): Sequence<String> =
    decodedCandidates(value)
        .drop(1)
        .asSequence()
        .filter { it.isNotBlank() && it != value }

private fun decodedCandidates(value: String): List<String> {
    // If decoding fails, for example on a '%' not followed by hex digits, only the raw text is
    // returned. distinct removes repeats when decoding changes nothing.
    val once = percentDecodeOrNull(value) ?: return listOf(value)
    val twice = percentDecodeOrNull(once)
    return listOfNotNull(value, once, twice)
        .distinct()
}

private fun trimCopiedUrlDelimiters(value: String): String =
    value.trimEnd { it in COPIED_URL_TRAILING_DELIMITERS }

private fun normalizedHttpsSubscriptionUrl(value: String): String? {
    val candidate = trimCopiedUrlDelimiters(value).substringBefore('#')
    if (candidate.isBlank() || candidate.any(Char::isWhitespace)) {
        return null
    }
    val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
    if (!uri.rawFragment.isNullOrBlank()) return null
    // The returned string is the trimmed text, not one rebuilt from the URI.
    return candidate.takeIf(VeldarioPanelAllowlist::isFetchableSubscriptionUrl)
}

private fun percentDecodeOrNull(value: String): String? =
    runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrNull()

/**
 * The match stops at whitespace, quotes or angle brackets, so a link inside a sentence or HTML
 * attribute is cut out.
 */
private val HTTPS_URL = Regex("""https://[^\s"'<>]+""", RegexOption.IGNORE_CASE)

private val COPIED_URL_TRAILING_DELIMITERS: Set<Char> =
    setOf(',', ';', ')', ']', '}', '.', '،', '؛', '؟')

/**
 * Keys are compared after decoding and lowercasing, so entries must stay lowercase.
 */
private val WRAPPED_SUBSCRIPTION_QUERY_KEYS: Set<String> =
    setOf("url", "uri", "link", "sub", "subscription", "target")
