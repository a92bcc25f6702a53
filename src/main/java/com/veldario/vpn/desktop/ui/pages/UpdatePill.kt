/*
 * Renders a clickable pill that advertises an app update and adapts its layout to the width it is
 * given. UpdatePill measures the available width, picks one of three forms and passes the state to
 * UpdatePillBody. The body derives colours, a main line and an optional hint from the ready,
 * downloading, skipped and versionsBehind fields of UpdatePillUi. It joins both texts into one
 * content description, so screen readers hear the whole message even when a narrow form hides the
 * hint. For the main line, ready takes precedence over downloading, which takes precedence over
 * the version label.
 */
package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.model.UpdatePillUi
import com.veldario.vpn.ui.onboarding.OnboardingCopy

/** Layout form of the pill, chosen from the available width. */
private enum class PillForm { Full, Label, Compact }

/** Height of the slot the update pill occupies; the pill never grows past it. */
internal val UpdatePillSlotHeight = HxSize.touch

/** Minimum widths for the full (with hint) and label forms; narrower slots get the compact form. */
private val FULL_MIN_WIDTH = 250.dp
private val LABEL_MIN_WIDTH = 190.dp

@Composable
internal fun UpdatePill(
    state: UpdatePillUi,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints exposes the maxWidth of the incoming constraints. For example, a 220dp
    // slot yields Label because it is at least 190dp but under 250dp, and exactly 250dp already
    // yields Full.
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val form = when {
            maxWidth >= FULL_MIN_WIDTH -> PillForm.Full
            maxWidth >= LABEL_MIN_WIDTH -> PillForm.Label
            else -> PillForm.Compact
        }
        // The body gets a fresh Modifier because the caller's modifier is already applied to the
        // box. widthIn keeps the pill from growing wider than the slot.
        UpdatePillBody(
            state = state,
            onClick = onClick,
            form = form,
            modifier = Modifier.widthIn(max = maxWidth),
        )
    }
}

@Composable
private fun UpdatePillBody(
    state: UpdatePillUi,
    form: PillForm,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val hx = Hx.colors
    val language = currentLanguage
    // remember keeps one interaction source across recompositions. Both hxPressScale and clickable
    // read it, so the press scaling and the ripple follow the same presses.
    val interaction = remember { MutableInteractionSource() }
    // Skipped (required) updates use the alert tone, otherwise the accent tone.
    val tone = if (state.skipped) hx.alert else hx.accentText
    val surface = if (state.skipped) hx.alertSoft else hx.accentSoft
    // A skipped update gets an alert-coloured border at 32% opacity instead of the neutral strong
    // hairline.
    val edge = if (state.skipped) hx.alert.copy(alpha = 0.32f) else hx.hairlineStrong
    val version = HxFormat.ltr(state.versionLabel)

    // Install when ready, download percentage while downloading, otherwise the
    // target version.
    val fullText = when {
        state.ready -> text(OnboardingCopy.updateInstall)
        // Progress is clamped to 0..1 before it is formatted, so a value such as 1.4 shows as full
        // and a negative value shows as zero.
        state.downloading -> text(
            OnboardingCopy.updateProgress.with(
                "percent" to HxFormat.percent(state.progress.coerceIn(0f, 1f).toDouble(), language)
            )
        )
        else -> text(OnboardingCopy.updatePillLabel.with("version" to version))
    }
    // Secondary hint: pending release count or required notice; none while
    // installing or downloading.
    val behind = state.versionsBehind ?: 0
    // A null versionsBehind counts as 0. For a skipped update this gives the required title. An
    // unskipped update one release behind gets no hint, and one three releases behind gets the
    // behind text with count 3.
    val countLabel = when {
        state.ready || state.downloading -> null
        state.skipped && behind >= 1 ->
            text(OnboardingCopy.updatePillSkipped.with("count" to behind))
        state.skipped -> text(OnboardingCopy.updateRequiredTitle)
        // Unskipped updates only mention the delta from two releases behind.
        behind >= 2 -> text(OnboardingCopy.updatePillBehind.with("count" to behind))
        else -> null
    }
    // When there is no hint, the announcement is just the main text with no trailing separator.
    val announcement = listOfNotNull(fullText, countLabel).joinToString(". ")

    // Order matters here. The minimum height is the small button height, but the height is capped
    // at the slot height. Background and border are drawn before clip, and clickable comes after
    // clip, so the ripple stays inside the pill shape.
    val base = modifier
        .testTag("connect_update_pill")
        .hxPressScale(interaction)
        .defaultMinSize(minHeight = HxButtonSize.Small.height)
        .heightIn(max = UpdatePillSlotHeight)
        .background(surface, HxShapes.pill)
        .border(HxSize.hairline, edge, HxShapes.pill)
        .clip(HxShapes.pill)
        .clickable(
            interactionSource = interaction,
            indication = ripple(color = tone),
            role = Role.Button,
            onClick = onClick,
        )
    // Padding comes after clickable, so the padded area is still part of the touch target.
    val pill = base
        .semantics { contentDescription = announcement }
        .padding(horizontal = HxSpace.lg, vertical = HxSpace.xs)

    Row(
        pill,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // The icon has no description of its own because the pill's announcement already carries
        // the message.
        Icon(
            imageVector = if (state.skipped) HxIcons.error else HxIcons.update,
            contentDescription = null,
            modifier = Modifier.size(HxSize.iconMedium),
            tint = tone,
        )
        if (form == PillForm.Compact) {
            // The compact form shows a single line. It shows the action text while ready or
            // downloading, and otherwise only the version string rather than the full label
            // sentence.
            Text(
                text = if (state.ready || state.downloading) fullText else version,
                color = tone,
                style = Hx.type.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // The Label form shows only the main line, and the Full form adds the hint beneath it.
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = fullText,
                    color = tone,
                    style = Hx.type.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The hint only fits in the full form.
                if (countLabel != null && form == PillForm.Full) {
                    // A skipped update's hint uses the regular text colour, while other hints use
                    // the muted colour.
                    Text(
                        text = countLabel,
                        color = if (state.skipped) hx.text else hx.textMuted,
                        style = Hx.type.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("connect_update_pill_hint"),
                    )
                }
            }
        }
    }
}
