package com.veldario.vpn.ui.design

/**
 * Data-class equality includes onClick, so different lambda instances compare unequal.
 */
data class HxBannerAction(
    val label: String,
    val onClick: () -> Unit,
    /** Optional test tag for the action. */
    val testTag: String? = null,
)
