/*
 * Composables for the add-subscription bottom sheet and its parts. ImportSheet hosts an
 * HxBottomSheet and hands the body to ImportFlowContent. It also restarts a side effect each time
 * state.phase changes, passing it the haptics helper and the sheet's close hook read during
 * composition. SourceNote picks an icon, message and tone from the QR failure flags and the import
 * source, then renders them through QuietNote. PreviewLoading, PreviewCard and AddedBeat draw the
 * loading, preview and added stages. PreviewCard gets its validity text and expired flag from
 * validityLabel, which turns an ISO-8601 timestamp into day-based text.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.ImportPreview
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxLinearProgress
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.LocalHxSheetClose
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.design.hxToneSurface
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.rememberHxHaptics
import java.time.Instant
import kotlin.math.ceil

/** How long the added state is held, in milliseconds. */
internal const val ADDED_HOLD_MS = 900L

/** Example subscription link built from the current brand. */
internal val LINK_PLACEHOLDER = "https://" + AppBrand.current.subscriptionExample

/**
 * Kept as a Double so the division in validityLabel stays fractional and ceil can round a partial
 * day up.
 */
private const val DAY_MS = 86_400_000.0

/** The add-subscription flow presented as a bottom sheet. */
@Composable
internal fun ImportSheet(
    state: ImportSheetState,
    actions: ImportSheetActions,
) = HxBottomSheet(
    onDismiss = actions.onDismiss,
    title = text(AppCopy.addSubscription),
    testTag = "sheet_import",
) {
    // Read here during composition because the LaunchedEffect block below is not composable and
    // cannot read composition locals itself.
    val closeSheet = LocalHxSheetClose.current
    val haptics = rememberHxHaptics()

    // Runs the phase side effects with haptics and the sheet's close hook.
    LaunchedEffect(state.phase) {
        // Keyed on state.phase, so each phase change cancels a call that is still running and
        // starts a new one with the current state.
        closeAfterAdded(state, haptics, closeSheet, actions)
    }

    ImportFlowContent(state, actions, false)
}

/** Shows where the link came from, or why the QR scan failed. */
@Composable
internal fun SourceNote(state: ImportSheetState) {
    // Branch order sets priority: the QR failure flags win over any source, and qrFailed wins over
    // qrNotSubscription. When nothing matches, the early return leaves the composable without
    // drawing anything.
    val (icon, message, tone) = when {
        state.qrFailed -> Triple(HxIcons.error, OnboardingCopy.qrNotFound, HxTone.Alert)
        state.qrNotSubscription -> Triple(
            HxIcons.error,
            OnboardingCopy.qrNotSubscription,
            HxTone.Caution,
        )
        state.source == ImportSource.Bot -> Triple(
            HxIcons.checkCircle,
            OnboardingCopy.importFromBot,
            HxTone.Verified,
        )

        state.source == ImportSource.Qr -> Triple(
            HxIcons.checkCircle,
            OnboardingCopy.importFromQr,
            HxTone.Verified,
        )

        state.source == ImportSource.Clipboard -> Triple(
            HxIcons.paste,
            OnboardingCopy.importFromClipboard,
            HxTone.Working,
        )

        else -> return
    }
    QuietNote(icon, text(message), tone, Modifier.testTag("import_source"))
}

/** A small icon-and-text note tinted by [tone]; announced politely to accessibility services. */
@Composable
internal fun QuietNote(
    icon: ImageVector,
    text: String,
    tone: HxTone,
    modifier: Modifier = Modifier,
) {
    val hx = Hx.colors
    // With the Idle tone both icon and text use the muted color; any other tone tints only the
    // icon and keeps the text in the regular text color.
    val ink = if (tone == HxTone.Idle) hx.textMuted else hx.tone(tone)
    // The polite live region lets screen readers announce changed note text without interrupting
    // current speech.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The null description leaves the icon decorative, since the text beside it carries the
        // message; the small top padding lowers it toward the first text line.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .padding(top = HxSpace.xxs)
                .size(HxSize.iconSmall),
            tint = ink,
        )
        Text(
            text = text,
            color = if (tone == HxTone.Idle) hx.textMuted else hx.text,
            style = Hx.type.bodySmall,
        )
    }
}

/** Placeholder card with a progress bar while the preview loads. */
@Composable
internal fun PreviewLoading() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .hxSurface(level = HxLevel.Raised, shape = HxShapes.card)
            .padding(HxSpace.lg),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = text(OnboardingCopy.importPreviewing),
            color = Hx.colors.textMuted,
            style = Hx.type.bodySmall,
        )
        HxLinearProgress(
            null,
            height = HxSpace.xs,
            contentDescription = text(OnboardingCopy.importPreviewing),
        )
    }
}

/** Preview of the subscription about to be added: name, domain, server count and validity. */
@Composable
internal fun PreviewCard(preview: ImportPreview, nickname: String) {
    val hx = Hx.colors
    val language = currentLanguage
    // Fallback chain for the shown name: trimmed nickname, else the trimmed detected name, else
    // the localized unknown-name text. For example, a nickname of "  " with a null detectedName
    // ends on the unknown-name text.
    val cleanName = nickname
        .trim()
        .ifBlank { preview.detectedName?.trim().orEmpty() }
        .ifBlank { text(OnboardingCopy.importPreviewUnknownName) }
    Column(
        modifier = Modifier
            .testTag("import_preview")
            .fillMaxWidth()
            .hxSurface(level = HxLevel.High, shape = HxShapes.card, strongEdge = true)
            .padding(HxSpace.lg),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            HxIconWell(
                icon = HxIcons.verified,
                tint = hx.accent,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = text(OnboardingCopy.importPreviewTitle),
                    color = hx.accentText,
                    style = Hx.type.caption,
                )
                // Alignment follows the layout direction, while textDirection Content lets the
                // name's own characters set its reading direction. An explicit Right or Left keeps
                // the name flush with the caption above it whatever script it uses.
                val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
                Text(
                    text = cleanName,
                    modifier = Modifier.fillMaxWidth(),
                    color = hx.textStrong,
                    style = Hx.type.title.copy(textDirection = TextDirection.Content),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = if (rtl) TextAlign.Right else TextAlign.Left,
                )
                // A blank domain drops the whole line instead of leaving an empty caption.
                if (preview.domain.isNotBlank()) {
                    Text(
                        text = HxFormat.ltr(preview.domain),
                        color = hx.textMuted,
                        style = Hx.type.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The server count is widened to Long for HxFormat.number and formatted for the
            // current language.
            PreviewFact(
                label = text(OnboardingCopy.importPreviewServers),
                value = HxFormat.number(preview.serverCount.toLong(), language),
                modifier = Modifier.weight(1f),
            )
            // Called during composition with the default clock, so the current time is sampled
            // again on every recomposition of this card.
            val (dateText, alert) = validityLabel(preview.expiresAt, language)
            PreviewFact(
                label = text(OnboardingCopy.importPreviewValidity),
                value = dateText,
                modifier = Modifier.weight(1f),
                alert = alert,
            )
        }
    }
}

/** One labelled fact in the preview; [alert] colors the value, [ltr] forces left-to-right text. */
@Composable
private fun PreviewFact(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    ltr: Boolean = false,
    alert: Boolean = false,
) {
    val hx = Hx.colors
    // Each fact takes the weight its caller gives it. The value is cut to one ellipsized line, and
    // alert switches its color to the alert color.
    Column(
        modifier = modifier
            .hxSurface(level = HxLevel.Ground, shape = HxShapes.chip)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
    ) {
        Text(
            text = label,
            color = hx.textMuted,
            style = Hx.type.caption,
            maxLines = 1,
        )
        Text(
            text = value,
            color = if (alert) hx.alert else hx.textStrong,
            style = Hx.type.bodyStrong.copy(
                textDirection = if (ltr) TextDirection.Ltr else TextDirection.Content,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Confirmation row shown once the subscription has been added. */
@Composable
internal fun AddedBeat() {
    val hx = Hx.colors
    val motion = Hx.motion
    // The check icon scales up once; with reduced motion it starts at full size.
    val check = remember { Animatable(if (motion.reduceMotion) 1f else 0.6f) }
    // This runs once when the row enters composition. The guard skips the animation when the scale
    // already starts at 1 because motion is reduced.
    LaunchedEffect(Unit) {
        if (check.value < 1f) check.animateTo(1f, VeldarioMotion.spatialHero())
    }
    Row(
        modifier = Modifier
            .testTag("import_added")
            .fillMaxWidth()
            .heightIn(min = HxSize.buttonLarge)
            .hxToneSurface(HxTone.Verified, HxShapes.control)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = HxIcons.checkCircle,
            contentDescription = null,
            modifier = Modifier
                .size(HxSize.icon)
                .graphicsLayer { scaleX = check.value; scaleY = check.value },
            tint = hx.verified,
        )
        Text(
            text = text(OnboardingCopy.importAdded),
            color = hx.textStrong,
            style = Hx.type.label,
        )
    }
}

/** Validity text for an ISO-8601 [expiresAt] and whether it has already expired. */
internal fun validityLabel(
    expiresAt: String,
    language: AppLanguage,
    nowMillis: Long = System.currentTimeMillis(),
): Pair<String, Boolean> {
    // An empty or whitespace-only stamp counts as no expiry, shown as unlimited and not expired.
    val stamp = expiresAt.trim()
    if (stamp.isEmpty()) return OnboardingCopy.importPreviewUnlimited.resolve(language) to false
    // runCatching turns a parse failure into null, so malformed text also shows as unlimited
    // rather than throwing.
    val instant = runCatching { Instant.parse(stamp).toEpochMilli() }.getOrNull()
        ?: return OnboardingCopy.importPreviewUnlimited.resolve(language) to false
    val remaining = instant - nowMillis
    // A remaining time of exactly zero counts as expired, and so does any stamp in the past.
    if (remaining <= 0L) {
        return OnboardingCopy.importPreviewExpired.resolve(language) to true
    }
    // Partial days round up. A remaining 90,000,000 ms is about 1.04 days and becomes 2, a
    // remaining 1 ms becomes 1, and exactly 86,400,000 ms stays 1.
    val days = ceil(remaining / DAY_MS).toLong()
    return HxFormat.days(days, language) to false
}
