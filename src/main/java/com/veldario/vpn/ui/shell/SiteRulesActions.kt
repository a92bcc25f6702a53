package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.network.V22Features
import com.veldario.vpn.core.vpn.SiteRuleLists
import com.veldario.vpn.core.vpn.SiteRuleParser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * User site rules ("sites to bypass" or "only these") exposed to the settings screen,
 * combined from the saved mode and both saved lists.
 */
internal val VeldarioAppViewModel.siteRulesSettings: Flow<SiteRulesSettings>
    get() = combine(
        preferences.siteRulesMode,
        preferences.siteRulesBypassList,
        preferences.siteRulesOnlyList,
    ) { mode, bypass, only -> SiteRulesSettings(mode ?: SiteRulesMode.Off, bypass, only) }

/** True when the backend remotely switched user site rules off ([V22Features]). */
internal val VeldarioAppViewModel.siteRulesRemotelyOff: Boolean
    get() = V22Features.current.siteRulesOff

/**
 * Sanitize the draft entries — each is re-parsed, invalid ones dropped, deduplicated and
 * capped at 500 — then persist and reconnect to apply. Rejected (returns false) when
 * [SiteRulesSettings.canApply] refuses the mode with the sanitized "only" list.
 *
 * Returns true when saving was launched.
 */
internal fun VeldarioAppViewModel.applySiteRules(
    mode: SiteRulesMode,
    bypassList: List<String>,
    onlyList: List<String>,
): Boolean {
    val sanitizedBypass = sanitizedSiteRules(bypassList)
    val sanitizedOnly = sanitizedSiteRules(onlyList)
    // The check sees the sanitized "only" list, so a list emptied by dropping invalid entries is
    // judged as empty and nothing is saved.
    if (!SiteRulesSettings.canApply(mode, sanitizedOnly)) return false
    launch {
        preferences.saveSiteRules(mode, sanitizedBypass, sanitizedOnly)
        // This runs only after the save returns, in the same coroutine.
        reconnectToApply()
    }
    return true
}

/**
 * Whether the "your rules are off for now" notice should be shown. A failed read counts
 * as mode Off and as notice already shown.
 */
internal suspend fun VeldarioAppViewModel.siteRulesOffNoticeDue(): Boolean {
    val mode = runCatching { preferences.siteRulesMode.first() }.getOrNull() ?: SiteRulesMode.Off
    // A failed read defaults to true, so an unreadable flag hides the notice.
    val shown = runCatching { preferences.siteRulesOffNoticeShown.first() }.getOrDefault(true)
    return SiteRulesSettings.offNoticeDue(siteRulesRemotelyOff, mode, shown)
}

/**
 * The active rules as a single line for a support report, or null when rules are off
 * or the settings could not be read.
 */
internal suspend fun VeldarioAppViewModel.siteRulesReportLine(): String? {
    val settings = runCatching { siteRulesSettings.first() }.getOrNull() ?: return null
    // The saved mode is combined with the remote switch before the Off check.
    val mode = settings.effectiveMode(siteRulesRemotelyOff)
    if (mode == SiteRulesMode.Off) return null
    return SiteRuleLists.reportLine(mode, settings.listFor(mode))
}

internal fun VeldarioAppViewModel.markSiteRulesOffNoticeShown() {
    launch { preferences.markSiteRulesOffNoticeShown() }
}

/**
 * Canonicalizing before distinct() merges entries that differ only in form, and take(500) runs
 * after distinct() so duplicates never use up the cap. Invalid entries are dropped, and an empty
 * input gives an empty list.
 */
private fun sanitizedSiteRules(entries: List<String>): List<String> =
    entries.mapNotNull { SiteRuleParser.canonicalOrNull(it) }.distinct().take(500)
