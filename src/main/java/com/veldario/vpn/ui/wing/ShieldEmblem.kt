package com.veldario.vpn.ui.wing

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * The shield mark: [ShieldArt] drawn in a resting [WingFrame], fitted into
 * the canvas.
 */
@Composable
internal fun ShieldEmblem(
    modifier: Modifier = Modifier,
) {
    // remember keeps one ShieldArt and one WingFrame across recompositions instead of rebuilding
    // them on every recomposition.
    val art = remember { ShieldArt() }
    val frame = remember { WingFrame() }
    // Decorative — exposes no semantics.
    Canvas(modifier.clearAndSetSemantics { }) {
        drawShieldFitted(frame, art)
    }
}
