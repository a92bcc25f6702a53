package com.veldario.vpn.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

// Content of the site rules screen: the rules list with the apply bar over it.
@Composable
internal fun ColumnScope.SiteRulesContent(
    draft: SiteRulesDraft,
    state: SiteRulesUiState,
    actions: SiteRulesActions,
    presets: List<String>,
    list: List<String>,
    sites: List<String>,
    ips: List<String>,
    confirmClear: MutableState<Boolean>,
) {
    // weight(1f) makes the box take the column's remaining height, so the bar sits at the bottom
    // of that space.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
    ) {
        // While the apply bar is visible, the list gets extra bottom room (two large buttons plus
        // xxxl) so its last rows can scroll clear of the bar. Otherwise it gets only xxxl.
        val bottomPad = if (draft.changed) HxSize.buttonLarge * 2 + HxSpace.xxxl else HxSpace.xxxl
        val padding = PaddingValues(
            start = HxSpace.gutter,
            end = HxSpace.gutter,
            top = 0.dp,
            bottom = bottomPad,
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("site_rules_list"),
            contentPadding = padding,
            verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            buildSiteRulesList(state, draft, presets, list, sites, ips, actions, confirmClear, this)
        }
        // Floats over the bottom of the list.
        ApplyBar(
            visible = draft.changed,
            canApply = draft.canApply,
            connected = state.connected,
            onApply = actions.onApply,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

// Builds the lazy list: intro, modes, then either a read-only note or the
// input, presets and the site and IP entries.
private fun LazyListScope.buildSiteRulesList(
    state: SiteRulesUiState,
    draft: SiteRulesDraft,
    presets: List<String>,
    list: List<String>,
    sites: List<String>,
    ips: List<String>,
    actions: SiteRulesActions,
    confirmClear: MutableState<Boolean>,
    lazy: LazyListScope,
) {
    val showAddSheet = presets.isNotEmpty()
    val emptyList = list.isEmpty()
    lazy.item(key = "intro") {
        SiteRulesIntro()
    }
    if (state.remotelyOff) {
        lazy.item(key = "remote-off") {
            RemoteOffNote()
        }
    }
    lazy.item(key = "modes") {
        modesSection(draft, actions, this)
    }
    // When the draft isn't editable, a single note replaces the input,
    // the presets and the lists.
    if (!draft.editable) {
        lazy.item(key = "off-note") {
            OffNote()
        }
    } else {
        lazy.item(key = "input") {
            inputSection(draft, actions, this)
        }
        if (showAddSheet) {
            lazy.item(key = "presets-header") {
                PresetsHeader()
            }
            lazy.item(key = "presets") {
                presetsSection(presets, draft, actions, this)
            }
        }
        // The empty notice depends on list alone. When list is non-empty, the header shows even if
        // sites and ips are both empty.
        if (emptyList) {
            lazy.item(key = "empty") {
                emptyNotice(draft, this)
            }
        } else {
            lazy.item(key = "list-header") {
                listHeader(list, confirmClear, this)
            }
            if (sites.isNotEmpty()) {
                lazy.item(key = "sites-header") {
                    sitesHeaderItem(sites)
                }
                // Rows are keyed by their value rather than their index, so a row keeps its state
                // when entries before it are added or removed.
                lazy.items(
                    sites.size,
                    key = { sitesKey(sites[it]) },
                ) { index ->
                    siteEntry(sites, actions, index)
                }
            }
            if (ips.isNotEmpty()) {
                lazy.item(key = "ips-header") {
                    ipsHeaderItem(ips)
                }
                lazy.items(
                    ips.size,
                    key = { ipsKey(ips[it]) },
                ) { index ->
                    ipEntry(ips, actions, index)
                }
            }
        }
    }
}

/**
 * The flag is cleared before onClear runs, so the confirm dialog closes even if onClear throws.
 */
private fun onClearConfirmed(actions: SiteRulesActions, confirmClear: MutableState<Boolean>) {
    confirmClear.value = false
    actions.onClear()
}

// Section sub-headers and the stable keys of the entry rows.
@Composable
private fun LazyItemScope.sitesHeaderItem(sites: List<String>) =
    SubHeader(SiteRulesCopy.sitesHeader.with("n" to sites.size), "site_rules_sites")

/**
 * The "entry-" prefix keeps row keys apart from the fixed section keys such as "intro" or "empty".
 * Keys must be unique across the whole LazyColumn, and ipsKey uses the same prefix. So a string
 * may appear only once in sites and ips together, or the list throws.
 */
private fun sitesKey(item: String) = "entry-$item"

@Composable
private fun LazyItemScope.ipsHeaderItem(ips: List<String>) =
    SubHeader(SiteRulesCopy.ipsHeader.with("n" to ips.size), "site_rules_ips")

private fun ipsKey(item: String) = "entry-$item"
