package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable

import com.veldario.vpn.ui.copy.Copy

/** UI state of the Store screen. */
@Immutable
data class StoreUiState(
    val catalog: CatalogUi,
    val link: LinkUi = LinkUi.Unlinked,
    val linked: Boolean = false,
    val selectedPlanId: String? = null,
    /** "card" or "wallet". */
    val method: String = "card",
    val placing: Boolean = false,
    val issue: StoreIssue? = null,
    val renewing: Boolean = false,
    val renewName: Copy? = null,
    /** The bot handle, for the "Buy in bot" escape hatch. */
    val botHandle: String,
    val step: StoreStep = StoreStep.Plans,
    /** The selected category, if any. */
    val category: String? = null,
)
