/*
 * Reports the result of the latest add or paste for display. Paste sets nothingToPaste when the
 * clipboard is null or blank.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.vpn.SiteRuleCovered
import com.veldario.vpn.core.vpn.SiteRuleParse

@Immutable
data class SiteRulesFeedback(
    val added: Int = 0,
    val duplicates: Int = 0,
    val covered: List<SiteRuleCovered> = emptyList(),
    val errors: List<SiteRuleParse.Rejected> = emptyList(),
    val nothingToPaste: Boolean = false,
)
