/*
 * Turns pasted site rules into canonical list entries of the form `domain:`, `full:` or an IPv4
 * network with its prefix. Text is first folded by normalize and split by tokens, then each token
 * goes through parse, which calls canonical and then either domain or ip. parseMany merges the
 * accepted entries into an existing list, skipping duplicates and entries that SiteRuleLists
 * already covers, and it caps the list at MAX_ENTRIES. The object keeps no state between calls;
 * its lookup tables are built once when it is initialized.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.SiteRulesMode
import java.net.IDN
import java.util.Locale

/**
 * Parses user-entered site rules into canonical list entries.
 */
internal object SiteRuleParser {

    /**
     * 253 is the longest DNS name allowed, and it is checked against the IDN ASCII form, not the
     * typed text.
     */
    const val MAX_ENTRY_CHARS = 253
    /**
     * Counts the existing entries as well as the new ones, so a list that already holds 500
     * entries accepts nothing more.
     */
    const val MAX_ENTRIES = 500

    /**
     * A coarse guard checked on the normalized token before any parsing work, so very long pastes
     * fail early with TooLong.
     */
    private const val MAX_INPUT_CHARS = 2048

    // Rule prefixes that are refused rather than interpreted.
    private val UNSUPPORTED_PREFIXES = listOf(
        "regexp:", "keyword:", "geosite:", "geoip:", "ext:", "include:", "dotless:",
    )
    /**
     * Because of the `^` anchor, containsMatchIn only matches at the start, so `ext-foo:x` is
     * refused and `a.ext-foo:x` is not.
     */
    private val EXT_MATCHER = Regex("^ext-[a-z]+:")

    private val SCHEME = Regex("^[a-z][a-z0-9+.-]*://")
    private val IPV4_CIDR = Regex("^[0-9.]+/[0-9]+$")
    /**
     * A DNS label of 1 to 63 characters that may not start or end with a hyphen; underscores are
     * allowed.
     */
    private val LABEL = Regex("^[a-z0-9_](?:[a-z0-9_-]{0,61}[a-z0-9_])?$")
    /**
     * Rejects leading zeros, so `01` fails; values above 255 are checked separately in ip.
     */
    private val OCTET = Regex("^(?:0|[1-9][0-9]{0,2})$")
    /**
     * Accepts 0 to 99 without leading zeros; ip rejects anything over 32 afterwards.
     */
    private val PREFIX = Regex("^(?:0|[1-9][0-9]?)$")

    /** Separators a pasted list is allowed to use, Persian comma included. */
    private val SEPARATORS = Regex("[\\s,\u060C;\u061B]+")

    // Hosts the app itself depends on; rules may not route them.
    private val RESERVED_HOSTS = listOf("vpn-home.example", "mirror-home.example")

    // Non-routable, local and internal ranges, as (network, prefix) pairs.
    private val RESERVED_RANGES = listOf(
        "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
        "172.16.0.0/12", "192.168.0.0/16", "198.18.0.0/15", "224.0.0.0/4",
        "255.255.255.255/32", "10.10.14.0/24",
    ).map { cidr ->
        val (address, prefix) = cidr.split('/')
        // Each reserved CIDR is turned into its numeric address and prefix once, so ip can compare
        // ranges without parsing them again.
        ipv4Value(address.split('.')) to prefix.toInt()
    }

    fun normalize(raw: String): String {
        val folded = buildString(raw.length) {
            for (ch in raw) {
                when {
                    // Zero-width and bidi marks are dropped.
                    ch.isInvisibleMark() -> Unit
                    // Persian and Arabic-Indic digits become ASCII digits.
                    ch in '\u06F0'..'\u06F9' -> append('0' + (ch - '\u06F0'))
                    // The code-point offset from the zero of each script maps it to ASCII `0` to
                    // `9`.
                    ch in '\u0660'..'\u0669' -> append('0' + (ch - '\u0660'))
                    // Arabic decimal separator and Arabic full stop are read as dots.
                    ch == '\u06D4' || ch == '\u066B' -> append('.')
                    // Java's `\s` does not match no-break spaces, so they are turned into plain
                    // spaces here, where SEPARATORS and trim can see them.
                    ch == '\u00A0' || ch == '\u202F' -> append(' ')
                    else -> append(ch)
                }
            }
        }
        // Locale.ROOT keeps lowercasing independent of the device locale, for example the Turkish
        // dotted and dotless i.
        return folded.trim().lowercase(Locale.ROOT)
    }

    /** Splits a pasted block into tokens, dropping `#` comments and blank lines. */
    fun tokens(text: String): List<String> = normalize(text)
        .lineSequence()
        .map { it.substringBefore('#').trim() }
        .filter { it.isNotEmpty() }
        .flatMap { SEPARATORS.split(it) }
        .filter { it.isNotEmpty() }
        .toList()

    // ── parse ─────────────────────────────────────────────────────────────

    private sealed interface Canonical {
        // host is the ASCII domain and is null for IP rules, which keeps them out of the needsVpn
        // check.
        data class Ok(val entry: String, val host: String?) : Canonical
        data class Bad(val error: SiteRuleError) : Canonical
    }

    fun parse(raw: String, mode: SiteRulesMode): SiteRuleParse {
        val s = normalize(raw)
        // Also handles a direct call with a whole comment line; tokens has already removed
        // comments before parseMany gets here.
        if (s.isEmpty() || s.startsWith("#")) return SiteRuleParse.Ignored
        // The rejection carries the raw text, not the normalized one, so the report shows what the
        // user typed.
        if (s.length > MAX_INPUT_CHARS) return SiteRuleParse.Rejected(raw, SiteRuleError.TooLong)
        return when (val c = canonical(s)) {
            is Canonical.Ok -> SiteRuleParse.Accepted(
                entry = c.entry,
                needsVpn = mode == SiteRulesMode.Bypass && c.host != null &&
                    SiteRulePresets.needsVpn(c.host),
            )
            is Canonical.Bad -> SiteRuleParse.Rejected(raw, c.error)
        }
    }

    /**
     * Checks each accepted entry in a fixed order: duplicate first, then already covered, then
     * list full. This means a duplicate never uses up a slot or produces a ListFull error.
     */
    fun parseMany(
        text: String,
        mode: SiteRulesMode,
        existing: List<String> = emptyList(),
    ): SiteRulesParseReport {
        val list = existing.toMutableList()
        // Starts from the existing entries, so re-pasting a rule that is already saved counts as a
        // duplicate.
        val seen = existing.toHashSet()
        val added = mutableListOf<String>()
        val needsVpn = mutableListOf<String>()
        val covered = mutableListOf<SiteRuleCovered>()
        val errors = mutableListOf<SiteRuleParse.Rejected>()
        var duplicates = 0
        var dropped = 0
        for (token in tokens(text)) {
            when (val result = parse(token, mode)) {
                SiteRuleParse.Ignored -> Unit
                is SiteRuleParse.Rejected -> errors.add(result)
                is SiteRuleParse.Accepted -> {
                    val entry = result.entry
                    if (entry in seen) {
                        duplicates++
                        continue
                    }
                    // Checked against the growing list, so an entry can be covered by one added
                    // earlier in the same paste.
                    val by = SiteRuleLists.coveredBy(entry, list)
                    if (by != null) {
                        covered.add(SiteRuleCovered(entry, by))
                        continue
                    }
                    if (list.size >= MAX_ENTRIES) {
                        // dropped counts the same cases that are also added to errors as ListFull.
                        dropped++
                        errors.add(SiteRuleParse.Rejected(token, SiteRuleError.ListFull))
                        continue
                    }
                    list.add(entry)
                    seen.add(entry)
                    added.add(entry)
                    if (result.needsVpn) needsVpn.add(entry)
                }
            }
        }
        return SiteRulesParseReport(list, added, needsVpn, duplicates, covered, errors, dropped)
    }

    /**
     * Mode Off makes needsVpn false; the result is the canonical entry, or null for ignored or
     * rejected input.
     */
    fun canonicalOrNull(entry: String): String? =
        (parse(entry, SiteRulesMode.Off) as? SiteRuleParse.Accepted)?.entry

    private fun canonical(s: String): Canonical {
        // Unsupported prefixes are checked before `full:` and `domain:`, so they are reported as
        // Unsupported rather than BadSite.
        if (UNSUPPORTED_PREFIXES.any(s::startsWith) || EXT_MATCHER.containsMatchIn(s)) {
            return Canonical.Bad(SiteRuleError.Unsupported)
        }
        return when {
            s.startsWith("full:") -> domain(s.removePrefix("full:"), exact = true)
            s.startsWith("domain:") -> domain(s.removePrefix("domain:"), exact = false)
            IPV4_CIDR.matches(s) -> ip(s)
            else -> {
                // A pasted URL is reduced to its host: scheme, path, query,
                // user info and port are dropped.
                val afterScheme = SCHEME.find(s)?.let { s.substring(it.range.last + 1) } ?: s
                val authority = afterScheme
                    .substringBefore('/')
                    .substringBefore('?')
                    .substringBefore('#')
                    .substringAfterLast('@')
                // A bracket or two colons can only be an IPv6 literal, e.g. `::1`, and these are
                // refused.
                if (authority.startsWith("[") || authority.count { it == ':' } >= 2) {
                    return Canonical.Bad(SiteRuleError.Ipv6)
                }
                // A single colon must be followed by a digits-only port; `example.com:` and
                // `example.com:abc` are BadSite.
                val host = if (':' in authority) {
                    val port = authority.substringAfter(':')
                    if (port.isNotEmpty() && port.all { it in '0'..'9' }) {
                        authority.substringBefore(':')
                    } else {
                        return Canonical.Bad(SiteRuleError.BadSite)
                    }
                } else {
                    authority
                }.trimEnd('.')

                if (host.isEmpty()) return Canonical.Bad(SiteRuleError.BadSite)
                // A host made only of digits and dots goes to ip, so `1.2.3` fails as BadIp
                // instead of being taken as a name.
                if (host.all { it in '0'..'9' || it == '.' }) ip(host)
                else domain(host, exact = false)
            }
        }
    }

    private fun domain(raw: String, exact: Boolean): Canonical {
        // Exact mode keeps a leading `*.`, so `full:*.x.com` ends up as BadSite at the `*` check
        // below.
        var s = raw.trim().trimEnd('.')
        var denotedTld = false
        if (!exact) {
            if (s.startsWith("*.")) { s = s.substring(2); denotedTld = true }
            else if (s.startsWith(".")) { s = s.substring(1); denotedTld = true }
            // `www.` is dropped only when at least two labels follow it.
            if (s.startsWith("www.") && s.count { it == '.' } >= 2) s = s.removePrefix("www.")
        }
        // Covers `domain:`, `*` and `domain:.` left empty after stripping, since these would match
        // everything.
        if (s.isEmpty() || s == "*") return Canonical.Bad(SiteRuleError.TooWide)
        if ('*' in s) return Canonical.Bad(SiteRuleError.BadSite)
        if (s.length > MAX_INPUT_CHARS) return Canonical.Bad(SiteRuleError.TooLong)

        // A name that IDN cannot convert to ASCII is not a valid site.
        val ascii = runCatching { IDN.toASCII(s, IDN.ALLOW_UNASSIGNED) }
            .getOrElse { return Canonical.Bad(SiteRuleError.BadSite) }
            .lowercase(Locale.ROOT)
        // Punycode can grow a name, so the 253 limit is checked again on the ASCII form.
        if (ascii.length > MAX_ENTRY_CHARS) return Canonical.Bad(SiteRuleError.TooLong)

        val labels = ascii.split('.')
        if (labels.any { !LABEL.matches(it) }) return Canonical.Bad(SiteRuleError.BadSite)
        if (labels.size == 1) {
            // A single label is a whole zone; only `ir` may be used as one, and
            // only as a domain rule.
            if (ascii == "ir" && !exact) return Canonical.Ok("domain:ir", host = "ir")
            // For example, `*.com` and `com` are TooWide, while `foo` is BadSite.
            return Canonical.Bad(if (denotedTld || ascii in COMMON_TLDS) SiteRuleError.TooWide else SiteRuleError.BadSite)
        }
        // A numeric last label means an address, not a name.
        if (labels.last().all { it in '0'..'9' }) return Canonical.Bad(SiteRuleError.BadSite)
        // The app's own hosts may not be routed by a rule.
        if (isReservedHost(host = ascii)) return Canonical.Bad(SiteRuleError.ReservedHost)

        return Canonical.Ok(entry = (if (exact) "full:" else "domain:") + ascii, host = ascii)
    }

    /**
     * Only used to report a bare zone as TooWide instead of BadSite.
     */
    private val COMMON_TLDS = setOf(
        "com", "net", "org", "info", "io", "co", "me", "app", "dev", "xyz", "ai",
        "tv", "gg", "biz", "edu", "gov", "uk", "de", "fr", "nl", "ru", "us", "tr",
        "ae", "eu", "cn", "jp", "in", "ca", "au", "online", "site", "store", "top",
        "cloud", "pro", "live", "news", "blog", "shop", "link", "click",
    )

    /** Matches a reserved host, a subdomain of one, or a parent of one. */
    internal fun isReservedHost(host: String) = RESERVED_HOSTS.any {
        // With the hosts above, `a.vpn-home.example` matches as a subdomain and `example` matches
        // as a parent.
        host == it || host.endsWith(".$it") || it.endsWith(".$host")
    }

    private fun ip(text: String): Canonical {
        val addressText = text.substringBefore('/')
        // This is empty when there is no slash, and the prefix then defaults to 32.
        val prefixText = text.substringAfter('/', missingDelimiterValue = "")
        val parts = addressText.split('.')
        if (parts.size != 4 || parts.any { !OCTET.matches(it) || it.toInt() > 255 }) {
            return Canonical.Bad(SiteRuleError.BadIp)
        }
        val prefix = when {
            '/' !in text -> 32
            !PREFIX.matches(prefixText) -> return Canonical.Bad(SiteRuleError.BadIp)
            else -> prefixText.toInt()
        }
        if (prefix > 32) return Canonical.Bad(SiteRuleError.BadIp)
        // Order matters: `/0` is reported as AllAddresses, and `/1` to `/7` as PrefixTooWide.
        if (prefix == 0) return Canonical.Bad(SiteRuleError.AllAddresses)
        if (prefix < 8) return Canonical.Bad(SiteRuleError.PrefixTooWide)

        val address = ipv4Value(parts)
        // The entry is built from the network value, so the stored text reflects the masked
        // address rather than the typed one.
        val network = address and ipv4Mask(prefix)
        val reservedHits = RESERVED_RANGES.filter { (reserved, reservedPrefix) ->
            cidrsOverlap(network, prefix, reserved, reservedPrefix)
        }
        if (reservedHits.isNotEmpty()) {
            // Inside a reserved range, or wider than one and containing it.
            val inside = reservedHits.any { (_, reservedPrefix) -> prefix >= reservedPrefix }
            return Canonical.Bad(
                if (inside) SiteRuleError.ReservedRange else SiteRuleError.ContainsReserved,
            )
        }
        // host is null, so parse never marks an IP rule as needsVpn.
        return Canonical.Ok("${ipv4Text(network)}/$prefix", host = null)
    }

    // Zero-width characters, bidi controls, the byte order mark and the soft hyphen.
    private fun Char.isInvisibleMark() = this in '\u200B'..'\u200F' ||
        this in '\u202A'..'\u202E' ||
        this in '\u2060'..'\u2064' ||
        this in '\u2066'..'\u2069' ||
        this == '\uFEFF' || this == '\u061C' ||
        this == '\u00AD'
}
