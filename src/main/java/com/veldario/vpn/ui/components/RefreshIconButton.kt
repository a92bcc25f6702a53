/*
 * Draws a refresh icon button that spins at a steady rate while work is running. The refreshing
 * flag controls three things: whether an infinite rotation is composed, which accessibility label
 * is announced, and whether the button takes clicks. When no spin is allowed, the layer gets zero
 * degrees.
 */
package com.veldario.vpn.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.rememberLoopPermit

/** Полный оборот иконки, в градусах. */
private const val FULL_TURN = 360f

/** Длительность одного оборота, мс. */
private const val REFRESH_TURN_MS = 900

/**
 * Кнопка обновления с круговым движением, пока работа идёт. Анимация живёт только пока
 * [refreshing]; иначе иконка стоит ровно.
 */
@Composable
fun RefreshIconButton(
    refreshing: Boolean,
    label: String,
    busyLabel: String,
    onClick: () -> Unit,
    testTag: String,
    enabled: Boolean = true,
    tint: Color = Hx.colors.text,
    filled: Boolean = false,
) {
    // The infinite transition is composed only while this permit is true. When the permit turns
    // false, the transition leaves composition and the icon returns to 0°.
    val spins = rememberLoopPermit(refreshing)
    val rotation =
        if (spins) {
            val transition = rememberInfiniteTransition(label = "refreshTurn")
            // The angle runs linearly from 0 to 360° every 900 ms. Because 360° looks the same as
            // 0°, each restart shows no jump.
            transition.animateFloat(
                initialValue = 0f,
                targetValue = FULL_TURN,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(REFRESH_TURN_MS, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart,
                    ),
                label = "refreshTurnAngle",
            )
        } else {
            null
        }
    val shownLabel = if (refreshing) busyLabel else label
    // The button is disabled while refreshing, so taps during a run are ignored. The angle is read
    // only inside the graphicsLayer block, so each animation frame updates the layer without
    // recomposing the button.
    HxIconButton(
        icon = HxIcons.refresh,
        contentDescription = shownLabel,
        onClick = onClick,
        tint = tint,
        enabled = enabled && !refreshing,
        filled = filled,
        testTag = testTag,
        modifier = Modifier.graphicsLayer { rotationZ = rotation?.value ?: 0f },
    )
}
