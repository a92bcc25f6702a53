package com.veldario.vpn.ui.wing.guest

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.veldario.vpn.brand.BrandMark

/**
 * The mascot's live state for one [BrandMark].
 */
@Stable
class GateGuest(mark: BrandMark) {

    /** The brand mark this guest belongs to. */
    internal val mark: BrandMark = mark

    /** The stage the mascot is drawn on. */
    internal val stage: GuestStage = GuestStage()

    /** The seat picked for [mark]. */
    internal val seat: GuestSeat = GuestSeat.forMark(this.mark)

    /** The mascot's pose. */
    internal val pose: GuestPose = GuestPose()

    /** The clock the scene animates against. */
    internal val clock: MutableLongState = mutableLongStateOf(0L)

    /** Whether the ball is mid-swing. */
    internal var swinging by mutableStateOf(false)

    /** Whether sparkles are currently showing. */
    internal var sparkles by mutableStateOf(true)
}
