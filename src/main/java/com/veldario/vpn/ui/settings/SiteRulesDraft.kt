/*
 * Holds an immutable, in-progress edit of the site-rules settings next to the last saved copy, and
 * each edit returns a new draft built with copy. The mode picks which of the two lists add, remove
 * and clear work on, through withList, and in Off mode neither list changes. Typed, pasted or
 * preset text goes through SiteRuleParser.parseMany, and its report fills the feedback and the
 * pending entries that wait for a user choice. confirmNeedsVpn keeps those entries, while
 * declineNeedsVpn takes them back out of the bypass list. applied() makes the current state the
 * new baseline, so changed turns false.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.vpn.SiteRuleError
import com.veldario.vpn.core.vpn.SiteRuleLists
import com.veldario.vpn.core.vpn.SiteRuleParser
import com.veldario.vpn.core.vpn.SiteRulePreset
import com.veldario.vpn.ui.shell.SiteRulesSettings

@Immutable
data class SiteRulesDraft(
    val saved: SiteRulesSettings,
    val mode: SiteRulesMode = saved.mode,
    val bypassList: List<String> = saved.bypassList,
    val onlyList: List<String> = saved.onlyList,
    val input: String = "",
    val feedback: SiteRulesFeedback? = null,
    val pendingNeedsVpn: List<String> = emptyList(),
) {
    val current: SiteRulesSettings
        get() = SiteRulesSettings(mode, bypassList, onlyList)

    val list: List<String>
        get() = current.listFor(mode)

    val changed: Boolean get() = current != saved

    /**
     * Whether the draft can be applied depends only on the mode and the only-listed list, not on
     * the bypass list.
     */
    val canApply: Boolean
        get() = SiteRulesSettings.canApply(mode, onlyList)

    val editable: Boolean
        get() = mode != SiteRulesMode.Off

    /**
     * Pending entries are declined before the switch, so unconfirmed entries never carry over into
     * the other mode. Picking the same mode returns this and keeps the input and feedback.
     */
    fun withMode(next: SiteRulesMode): SiteRulesDraft = if (next == mode) {
        this
    } else {
        declineNeedsVpn().copy(mode = next, input = "", feedback = null)
    }

    fun withInput(text: String): SiteRulesDraft = copy(input = text, feedback = null)

    /**
     * Refused inputs stay in the box, joined by spaces, but ListFull errors are left out of it.
     * Example: with "a.com bad" where a.com is added, the input becomes "bad". If nothing was
     * added, duplicated or covered and there are errors, the whole text stays.
     */
    fun add(text: String = input): SiteRulesDraft {
        if (!editable || text.isBlank()) return this
        val report = SiteRuleParser.parseMany(text, mode, list)
        val refused = report.errors
            .filterNot { it.error == SiteRuleError.ListFull }
            .joinToString(" ") { it.input.trim() }
        val nothingAdded = report.added.isEmpty() &&
            report.duplicates == 0 &&
            report.covered.isEmpty()
        return withList(report.entries).copy(
            // Keep the whole text if nothing went in; otherwise leave only the refused entries.
            input = if (nothingAdded && report.errors.isNotEmpty()) text else refused,
            feedback = SiteRulesFeedback(
                added = report.added.size,
                duplicates = report.duplicates,
                covered = report.covered,
                errors = report.errors,
            ),
            pendingNeedsVpn = report.needsVpn,
        )
    }

    /**
     * Puts the previous input back after adding, so pasting never touches the text box.
     */
    fun paste(clipboard: String?): SiteRulesDraft = if (!editable) {
        this
    } else if (clipboard.isNullOrBlank()) {
        copy(feedback = SiteRulesFeedback(nothingToPaste = true))
    } else {
        add(clipboard).copy(input = input)
    }

    fun addPreset(preset: SiteRulePreset): SiteRulesDraft = if (preset.mode != mode) {
        this
    } else {
        add(preset.pasteText).copy(input = input)
    }

    /**
     * An entry counts as present if it is in the list or covered by a broader entry. An empty
     * preset gives true.
     */
    fun hasPreset(preset: SiteRulePreset): Boolean = preset.entries.all { entry ->
        entry in list || SiteRuleLists.coveredBy(entry, list) != null
    }

    /**
     * The removed entry is also dropped from the pending entries, so declining later can't remove
     * it a second time.
     */
    fun remove(entry: String): SiteRulesDraft = withList(SiteRuleLists.remove(list, listOf(entry)))
        .copy(feedback = null, pendingNeedsVpn = pendingNeedsVpn - entry)

    fun clear(): SiteRulesDraft = withList(emptyList())
        .copy(feedback = null, pendingNeedsVpn = emptyList())

    fun confirmNeedsVpn(): SiteRulesDraft = copy(pendingNeedsVpn = emptyList())

    /**
     * The added count goes down by the number of dropped entries and never below zero. A null
     * feedback stays null.
     */
    fun declineNeedsVpn(): SiteRulesDraft {
        if (pendingNeedsVpn.isEmpty()) return this
        val dropped = pendingNeedsVpn
        return copy(
            bypassList = SiteRuleLists.remove(bypassList, dropped),
            feedback = feedback?.copy(
                added = (feedback.added - dropped.size).coerceAtLeast(0),
            ),
            pendingNeedsVpn = emptyList(),
        )
    }

    fun applied(): SiteRulesDraft = copy(saved = current, feedback = null)

    private fun withList(entries: List<String>): SiteRulesDraft = when (mode) {
        SiteRulesMode.Off -> this
        SiteRulesMode.Bypass -> copy(bypassList = entries)
        SiteRulesMode.OnlyListed -> copy(onlyList = entries)
    }

    companion object {
        /**
         * Puts one entry on each line. Exact hosts are written as stored, and other entries in
         * SiteRuleLists.display form.
         */
        fun exportText(entries: List<String>): String = entries.joinToString("\n") { entry ->
            if (SiteRuleLists.isExactHost(entry)) {
                entry
            } else {
                SiteRuleLists.display(entry)
            }
        }
    }
}
