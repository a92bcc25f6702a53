/*
 * String identifiers for the elements of the site-rules screen, collected in one place. Most are
 * fixed constants. The functions build one identifier for each mode, preset or list entry by
 * adding mode.key, the preset id or the raw entry text to a fixed prefix. For example, the entry
 * "example.com" gives "site_rules_entry_example.com", so each row and its remove button get their
 * own identifiers as long as the entries differ.
 */
package com.veldario.vpn.ui.settings

import com.veldario.vpn.core.model.SiteRulesMode

object SiteRulesTags {
    const val SettingsRow = "settings_site_rules"

    const val Chip = "connect_site_rules_chip"

    const val Intro = "site_rules_intro"

    fun mode(mode: SiteRulesMode) = "site_rules_mode_${mode.key}"

    const val Entries = "site_rules_list"

    const val RemoteOff = "site_rules_remote_off"

    const val Beta = "site_rules_beta"

    const val OffNote = "site_rules_off_note"

    const val Input = "site_rules_input"

    const val Add = "site_rules_add"

    const val Paste = "site_rules_paste"

    const val CopyList = "site_rules_copy"

    const val Empty = "site_rules_empty"

    const val Sites = "site_rules_sites"

    const val Ips = "site_rules_ips"

    const val ClearAll = "site_rules_clear"

    const val ClearDialog = "site_rules_clear_dialog"

    const val NeedsVpnDialog = "site_rules_needs_vpn"

    const val Presets = "site_rules_presets"

    fun preset(id: String) = "site_rules_preset_$id"

    fun entry(entry: String) = "site_rules_entry_$entry"

    fun remove(entry: String) = "site_rules_remove_$entry"

    const val ApplyBar = "site_rules_apply_bar"

    const val ApplyBlocked = "site_rules_apply_blocked"

    const val Apply = "site_rules_apply"
}
