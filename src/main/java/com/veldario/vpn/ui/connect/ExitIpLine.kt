package com.veldario.vpn.ui.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.core.vpn.ExitIpMemory
import com.veldario.vpn.ui.connection.ExitIpCopy
import com.veldario.vpn.ui.connection.ExitIpKind
import com.veldario.vpn.ui.connection.ExitIpUi
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy

/**
 * The connected-state exit IP + country line, and its explanation note. It sits in
 * a slot ([ExitIpSlot]) that reveals it once an [ExitIpUi] is available, and tapping
 * a shown address copies it.
 */

/** Reveals the exit IP line under the summary once [exitIp] is non-null. */
@Composable
internal fun ExitIpSlot(exitIp: ExitIpUi?, policy: MotionPolicy, onCopy: (String) -> Unit, modifier: Modifier = Modifier) {
    // Visibility and content use the same null test. The inner check is still needed because the
    // content lambda cannot rely on visible, and it composes nothing when there is no value.
    Reveal(visible = exitIp != null, policy = policy, delayMillis = 120) {
        if (exitIp != null) ExitIpLine(exitIp, onCopy, modifier)
    }
}

/**
 * The connected-state exit IP + country line, with an optional comparison marker
 * and an optional explanation note.
 *
 * Tapping a shown address copies it via [onCopy]. The row is merged into one
 * accessibility element, with "Copy IP" as its click label.
 */
@Composable
internal fun ExitIpLine(exitIp: ExitIpUi, onCopy: (String) -> Unit, modifier: Modifier = Modifier) {
    val lang = currentLanguage
    val c = Hx.colors
    // Only the Shown kind is tappable, uses the strong label style, and gets the flag, country and
    // copy icon. Other kinds show a faint caption and never call onCopy.
    val shown = exitIp.kind == ExitIpKind.Shown
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Used as the click label below. In the chain, clip comes before clickable so the press
        // ripple follows the pill. Padding comes after it so the padded area is part of the tap
        // target.
        val copyLabel = text(ExitIpCopy.copyAction)
        // One element for TalkBack. The tap target is just the chip's natural pill,
        // not a full-width bar.
        Row(
            modifier = Modifier
                .testTag("connect_exit_ip")
                .semantics(mergeDescendants = true) {}
                .clip(HxShapes.pill)
                .let { if (shown) it.clickable(onClickLabel = copyLabel, role = Role.Button) { onCopy(exitIp.ip) } else it }
                .padding(horizontal = HxSpace.md, vertical = HxSpace.xs),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text(ExitIpCopy.label), style = Hx.type.caption, color = c.textMuted)
            // The text depends on the current language. It is kept to one line so the pill keeps a
            // single row height.
            Text(
                exitIp.value(lang),
                modifier = Modifier.testTag("connect_exit_ip_value"),
                style = if (shown) Hx.type.label else Hx.type.caption,
                color = if (shown) c.textStrong else c.textFaint,
                maxLines = 1,
            )
            if (shown) {
                // The country code and name are checked separately, so either one can appear
                // without the other.
                exitIp.countryCode?.let { HxFlag(countryCode = it, size = HxSize.iconSmall) }
                exitIp.countryName?.let { Text(text(it), style = Hx.type.caption, color = c.textMuted, maxLines = 1) }
                // The copy affordance.
                Icon(HxIcons.copy, contentDescription = null, modifier = Modifier.size(HxSize.iconSmall), tint = c.textFaint)
            }
        }
        // Same-IP comparison marker: a status dot and its word.
        exitIp.marker?.let { marker ->
            Row(
                modifier = Modifier.testTag("connect_exit_ip_marker").semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Verified applies only to Change.Same. Any other change value, including null,
                // shows Working.
                HxStatusDot(tone = if (exitIp.change == ExitIpMemory.Change.Same) HxTone.Verified else HxTone.Working)
                Text(text(marker), style = Hx.type.caption, color = c.textMuted, maxLines = 1)
            }
        }
        // The explanation note, when present.
        exitIp.note?.let { note ->
            Text(
                text(note),
                modifier = Modifier.padding(horizontal = HxSpace.lg).testTag("connect_exit_ip_note"),
                style = Hx.type.caption,
                color = c.textFaint,
                textAlign = TextAlign.Center,
            )
        }
    }
}
