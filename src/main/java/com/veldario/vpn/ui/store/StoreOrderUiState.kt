package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable

/** The live order and its countdown. */
@Immutable
data class StoreOrderUiState(
    val order: OrderUi?,
    val secondsLeft: Long? = null,
    /** The bot handle, for the "Buy in bot" escape hatch. */
    val botHandle: String,
)
