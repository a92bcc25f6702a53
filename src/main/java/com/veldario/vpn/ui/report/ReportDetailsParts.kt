/*
 * Provides the Compose pieces of the report details screen: a metric tile, a row for one finished
 * route check, and a collapsible card that lists technical fields. Each piece gets ready-made
 * models and copy keys, and resolves the text against the current language while composing. The
 * card keeps one saved expanded flag. That flag drives the chevron rotation, the toggle's click
 * label and state description, and the animated body. Each technical value goes through breakable
 * and then HxFormat.ltr before it is shown, so long machine strings can wrap inside the width left
 * beside their label.
 */
package com.veldario.vpn.ui.report

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.connect.splitUnit
import com.veldario.vpn.ui.copy.HxDates
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.currentTimeZone
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRollingText
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.Code

/**
 * Points down at rotation 0; TechnicalCard turns it by 180 degrees times the animated fraction, so
 * it points up once the card is fully open.
 */
private val ExpandMore: ImageVector
    get() = Icons.Rounded.KeyboardArrowDown

/** One labelled stat: an icon-labelled eyebrow over a real number (or a measured placeholder). */
@Composable
internal fun RowScope.DetailsMetric(
    icon: ImageVector,
    iconTint: Color,
    label: String,
    value: String?,
    numeric: Double?,
    testTag: String,
) {
    val colors = Hx.colors
    // A null number selects the measuring placeholder below; a null unit only drops the unit
    // caption beside the number.
    val (number, unit) = splitUnit(value)
    // Resolved once and used both in the merged description and in the placeholder, so a screen
    // reader hears the same word that is shown.
    val measuring = ReportDetailsCopy.measuring.text()
    // weight(1f) shares the row's width with the other weighted siblings. clearAndSetSemantics
    // replaces the children's semantics with a single description: with value null it reads as the
    // label, a colon, then the measuring text.
    Column(
        modifier = Modifier
            .weight(1f)
            .testTag(testTag)
            .clearAndSetSemantics { contentDescription = "$label: ${value ?: measuring}" },
        verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        ) {
            // No description of its own, because the cleared semantics above already speak the
            // label.
            Icon(imageVector = icon, contentDescription = null, Modifier.size(HxSize.iconSmall), iconTint)
            Text(text = label, style = Hx.type.caption, color = colors.textMuted, maxLines = 1)
        }
        if (number == null) {
            // No sample to count from, so no fabricated "0": a calm measuring-state placeholder instead.
            Text(text = measuring, style = Hx.type.bodySmall, color = colors.textFaint, maxLines = 1)
        } else {
            // Bottom alignment plus the unit's small bottom padding sets the smaller caption low
            // beside the large number instead of centring it.
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
            ) {
                // The tabular-figures feature gives digits equal widths, so a changing number does
                // not shift the layout while it rolls.
                HxRollingText(
                    text = number,
                    numericValue = numeric,
                    style = Hx.type.titleLarge.copy(fontFeatureSettings = "tnum"),
                    color = colors.textStrong,
                )
                if (unit != null) {
                    Text(
                        text = unit,
                        style = Hx.type.caption,
                        color = colors.textMuted,
                        modifier = Modifier.padding(bottom = HxSpace.xxs),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** One completed route check: its verdict, when it ran, and why. */
@Composable
internal fun RouteCheckRow(check: RouteCheckEntry, nowMillis: Long, testTag: String) {
    // Language and zone are read once and shared by the title, the detail line and the time stamp.
    val lang = currentLanguage
    val zone = currentTimeZone
    val colors = Hx.colors
    // An event without a reason falls back to how fast the check answered.
    val event = check.event
    // If there is neither a reason nor a latency, detail stays null and the second line is left
    // out. With no reason and a latency of 42, the line is the answeredIn copy with its ping
    // filled from HxFormat.latency(42, lang).
    val detail = event.reason?.resolve(lang)
        ?: check.latencyMillis?.let { latency ->
            ReportDetailsCopy.answeredIn.with("ping" to HxFormat.latency(latency, lang)).resolve(lang)
        }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            // Merge the status dot and the text lines onto one node.
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The dot's tone comes from the event kind, so the verdict is shown as colour beside the
        // title.
        HxStatusDot(tone = event.kind.tone)
        // The text column takes whatever width the dot and the one-line time stamp leave, which
        // keeps the stamp pinned to the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = event.title.resolve(lang),
                style = Hx.type.bodyStrong,
                color = colors.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (detail != null) {
                Text(
                    text = detail,
                    style = Hx.type.bodySmall,
                    color = colors.textMuted,
                    maxLines = 2,
                )
            }
        }
        // The stamp is worked out against the nowMillis the caller passes in, not a clock read
        // here.
        Text(
            text = HxDates.stamp(event.atMillis, nowMillis, lang, zone),
            style = Hx.type.caption,
            color = colors.textFaint,
            maxLines = 1,
        )
    }
}

/**
 * The technical-details panel, collapsed unless [initiallyExpanded]; expanding reveals the
 * technical fields.
 */
@Composable
internal fun TechnicalCard(
    technical: TechnicalDetails,
    initiallyExpanded: Boolean,
    modifier: Modifier = Modifier,
) {
    val lang = currentLanguage
    val colors = Hx.colors
    val motion = Hx.motion
    // Saved across recreation; initiallyExpanded only seeds the first composition, and later
    // changes to the parameter do not reset the flag.
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    // The chevron turns with the expanded state; the state is also announced via the state description.
    val chevron by animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = motion.spec(VeldarioMotion.spatial()),
        label = "detailsChevron",
    )
    val stateWord = (if (expanded) ReportDetailsCopy.expanded else ReportDetailsCopy.collapsed).resolve(lang)
    // Remembered, so the toggle keeps the same interaction source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // No card padding, because the header row and the body pad themselves, which lets the toggle's
    // ripple reach the card edges.
    HxCard(
        modifier.fillMaxWidth(),
        contentPadding = PaddingValues(HxSpace.none),
        testTag = "details_technical",
    ) {
        // The toggle names itself by its current action; its state is announced via the state description.
        val toggleLabel = if (expanded) {
            ReportDetailsCopy.technicalHide.resolve(lang)
        } else {
            ReportDetailsCopy.technicalShow.resolve(lang)
        }
        // clickable comes before padding, so the padded area is part of the touch target. The
        // stateDescription added after it tells a screen reader whether the panel is open, while
        // onClickLabel names the action a tap will take.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("details_technical_toggle")
                .clickable(
                    interactionSource = interaction,
                    // Accent ripple on press.
                    indication = ripple(color = colors.accent),
                    role = Role.Button,
                    onClickLabel = toggleLabel,
                    onClick = { expanded = !expanded },
                )
                .semantics { stateDescription = stateWord }
                .padding(horizontal = HxSpace.lg, vertical = HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            HxIconWell(icon = HxIcons.Code)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(ReportDetailsCopy.technical.text(), style = Hx.type.title, color = colors.textStrong)
                Text(ReportDetailsCopy.technicalSentence.text(), style = Hx.type.bodySmall, color = colors.textMuted)
            }
            // The chevron turns half a revolution as the card opens.
            Icon(
                imageVector = ExpandMore,
                contentDescription = null,
                modifier = Modifier
                    .size(HxSize.icon)
                    .graphicsLayer { rotationZ = 180f * chevron },
                tint = colors.textMuted,
            )
        }
        // With reduced motion, both directions use a plain 150 ms fade. Otherwise the body grows
        // and shrinks from its top edge while it fades in or out.
        AnimatedVisibility(
            visible = expanded,
            enter = if (motion.reduceMotion) {
                fadeIn(tween(150))
            } else {
                expandVertically(VeldarioMotion.spatial(), Alignment.Top) + fadeIn(VeldarioMotion.mediumIn())
            },
            exit = if (motion.reduceMotion) {
                fadeOut(tween(150))
            } else {
                shrinkVertically(VeldarioMotion.spatial(), Alignment.Top) + fadeOut(VeldarioMotion.mediumOut())
            },
            label = "detailsTechnical",
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .testTag("details_technical_body")
                    .padding(start = HxSpace.lg, end = HxSpace.lg, bottom = HxSpace.md),
            ) {
                // The divider is drawn in both the empty and filled cases, separating the header
                // from the body.
                HxDivider(Modifier.padding(bottom = HxSpace.xs))
                // No fields: a short note rather than an empty section.
                if (technical.isEmpty) {
                    Text(
                        text = ReportDetailsCopy.technicalNone.text(),
                        style = Hx.type.bodySmall,
                        color = colors.textMuted,
                        modifier = Modifier.padding(vertical = HxSpace.sm),
                    )
                } else {
                    // Each entry is split into field and value and rendered as one row, in the
                    // order fields yields them.
                    technical.fields.forEach { (field, value) ->
                        TechnicalRow(field = field, value = value)
                    }
                }
            }
        }
    }
}

@Composable
private fun TechnicalRow(field: TechnicalField, value: String) {
    val colors = Hx.colors
    // Resolved once per row, for display; the row's merged semantics read it together with the
    // value.
    val label = field.label.text()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(ReportDetailsTags.technical(field))
            // Read as one label-value pair rather than two separate text nodes.
            .semantics(mergeDescendants = true) {}
            .padding(vertical = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // No weight and a single line, so the label takes its natural width first and the value
        // gets the rest.
        Text(
            label,
            style = Hx.type.bodySmall,
            color = colors.textMuted,
            modifier = Modifier.padding(end = HxSpace.md),
            maxLines = 1,
        )
        // A zero-width space after each separator lets long values break there.
        // The value takes the remaining width and ellipsizes after two lines, so the label stays visible.
        Text(
            text = HxFormat.ltr(breakable(value)),
            style = Hx.type.numeric,
            color = colors.textStrong,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Inserts a zero-width space after each '.', '/' and ':' so long machine strings can wrap. */
private fun breakable(machine: String): String = buildString(machine.length + 8) {
    for (c in machine) {
        append(c)
        // The break point goes after the separator, so a wrapped line ends with the separator
        // rather than starting with it. Repeated separators such as "//" each get their own break
        // point.
        if (c == '/' || c == '.' || c == ':') append('\u200B')
    }
}
