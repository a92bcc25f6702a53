package com.veldario.vpn.ui.locations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable
import com.veldario.vpn.ui.design.VeldarioMotion

/**
 * One clock that paces a screen's staggered entrance.
 */
@Stable
class EntranceClock(
    private val elapsed: Animatable<Float, AnimationVector1D>,
) {
    /** Eased progress for the entry at [index]; later entries start later, up to a capped delay. */
    fun progress(index: Int): Float {
        // Index 3 waits 90 ms; index 20 is capped at slot 8, so 240 ms. Negative indexes start at
        // once.
        val delay = (ENTRANCE_STEP_MS * index.coerceIn(0, MAX_STAGGER_SLOTS))
        // Stays 0 until its delay, then reaches 1 after 380 ms more; slot 8 ends at 620 ms.
        val raw = ((elapsed.value - delay) / ENTRANCE_DURATION_MS).coerceIn(0f, 1f)
        return VeldarioMotion.emphasizedDecelerate.transform(raw)
    }

    private companion object {
        const val ENTRANCE_STEP_MS = 30f
        const val ENTRANCE_DURATION_MS = 380f
        const val MAX_STAGGER_SLOTS = 8
    }
}
