package com.veldario.vpn.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSpace
import kotlinx.coroutines.delay

/** The three pipeline steps, indexed 1–3 by [OrderProgress]. */
val ORDER_STEPS: List<Copy> = listOf(StoreCopy.stepPay, StoreCopy.stepReceipt, StoreCopy.stepDeliver)

/** How long a copy button keeps its confirmed "Copied" state before resetting. */
private const val COPIED_HOLD_MS = 2_000L

/**
 * The 3-step order pipeline as a horizontal row of segments.
 *
 * The reached segments are accent-filled with their labels in strong ink, and the unreached are
 * faint. [done] turns every segment [Hx.colors.verified]; [failed] marks [step] in the alert colour.
 *
 * Announced whole as a single line built from [StoreCopy.stepOf], naming the current step.
 */
@Composable
fun OrderProgress(
    step: Int,
    failed: Boolean = false,
    done: Boolean = false,
) {
    val colors = Hx.colors
    // Clamp so an out-of-range step still picks a label and never indexes past the list; step 0
    // shows as step 1 and step 5 as step 3. [failed] then marks the clamped step.
    val reached = step.coerceIn(1, ORDER_STEPS.size)
    // For step 2 this fills n=2, total=3 and the receipt step's label.
    val spoken = StoreCopy.stepOf.with("n" to reached, "total" to ORDER_STEPS.size, "name" to ORDER_STEPS[reached - 1]).text()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("store_progress")
            .clearAndSetSemantics { contentDescription = spoken }, // merge the segments into one spoken line
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        verticalAlignment = Alignment.Top,
    ) {
        ORDER_STEPS.forEachIndexed { index, label ->
            val n = index + 1
            // Branch order matters: [done] overrides [failed], and the failure check comes before
            // the reached check so the failed step shows the alert colour rather than the accent.
            val segment = when {
                done -> colors.verified
                n == reached && failed -> colors.alert
                n <= reached -> colors.accent
                else -> colors.hairlineStrong
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(HxSpace.xs)
                        .background(segment, HxShapes.pill),
                )
                // Only the current step is bold; every reached step, including earlier ones, uses
                // strong ink.
                Text(
                    text = label.text(),
                    modifier = Modifier.fillMaxWidth(),
                    style = if (n == reached) Hx.type.caption.copy(fontWeight = FontWeight.Bold) else Hx.type.caption,
                    color = if (n <= reached) colors.textStrong else colors.textFaint,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * A copy button that flips to the confirmed "Copied" state after [onCopy] runs and resets after
 * [COPIED_HOLD_MS]. The change is announced to accessibility services as a polite live region.
 */
@Composable
fun CopyIconButton(
    label: String,
    onCopy: () -> Unit,
    testTag: String,
) {
    // true while the "Copied" confirmation is shown; cleared again after the hold window.
    var justCopied by remember { mutableStateOf(false) }
    // Keyed on the flag, so the hold starts when it turns true. A second tap while it is already
    // true leaves the key unchanged, so the first tap's 2-second hold keeps running.
    LaunchedEffect(justCopied) {
        if (justCopied) {
            delay(COPIED_HOLD_MS)
            // This restarts the effect with false, which does nothing.
            justCopied = false
        }
    }
    // Swapping the label to "Copied" is the change the polite live region reads out.
    HxIconButton(
        icon = if (justCopied) HxIcons.check else HxIcons.copy,
        contentDescription = if (justCopied) StoreCopy.copied.text() else label,
        onClick = {
            onCopy()
            justCopied = true
        },
        modifier = Modifier.semantics {
            // Announce the label change without interrupting what is currently being read.
            liveRegion = LiveRegionMode.Polite
        },
        tint = Hx.colors.accentText,
        enabled = true,
        testTag = testTag,
    )
}
