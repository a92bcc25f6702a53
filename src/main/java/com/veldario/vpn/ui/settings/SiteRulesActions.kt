package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Stable
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.vpn.SiteRulePreset

/**
 * The Site rules screen's actions. The callbacks never change after
 * construction, so the whole contract is Stable.
 */
@Stable
class SiteRulesActions(
    val onBack: () -> Unit = {},
    val onMode: (SiteRulesMode) -> Unit = {},
    val onInput: (String) -> Unit = {},
    val onAdd: () -> Unit = {},
    val onPaste: () -> Unit = {},
    val onCopyList: () -> Unit = {},
    val onPreset: (SiteRulePreset) -> Unit = {},
    val onRemove: (String) -> Unit = {},
    val onClear: () -> Unit = {},
    val onNeedsVpn: (Boolean) -> Unit = {},
    val onApply: () -> Unit = {},
)
