package com.veldario.vpn.ui.design

import androidx.compose.foundation.OverscrollEffect
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Velocity

/**
 * Wraps a platform OverscrollEffect, delegating scroll, fling and node to it while never
 * reporting an overscroll as in progress.
 */
@Stable
class TapSafeOverscrollEffect(private val platform: OverscrollEffect) : OverscrollEffect {
    override fun applyToScroll(
        delta: Offset, source: NestedScrollSource, performScroll: (Offset) -> Offset,
    ) = platform.applyToScroll(delta, source, performScroll)

    override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) =
        platform.applyToFling(velocity, performFling)

    /**
     * Always false, so callers never see an overscroll in progress, even while the platform effect
     * is stretching.
     */
    override val isInProgress: Boolean get() = false
    override val node: DelegatableNode get() = platform.node
}
