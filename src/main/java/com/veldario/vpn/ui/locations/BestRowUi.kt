package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy

/**
 * **The synthetic Best row.**
 */
@Immutable
data class BestRowUi(
    /** Is this row the selected one? */
    val selected: Boolean,
    /** The code the pick landed on; `null` while it has none. */
    val pickCode: String?,
    /** The pick's name as a [Copy]. */
    val pickName: Copy?,
    /** The pick's round-trip — `null` when there is none. */
    val pingMillis: Long?,
    /** The pick is failing. */
    val failing: Boolean = false,
)
