package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable

/** Everything the sheet renders. */
@Immutable
data class GiftSheetState(
    val gift: GiftUi,
    val link: LinkUi = LinkUi.Unlinked,
    /** Whether this device is already linked. */
    val linked: Boolean = false,
    /** The bot handle, e.g. "@example_bot". */
    val botHandle: String,
)
