/*
 * Composables for the locations screen: a flag with an optional ring, a one-line health reading,
 * list rows with a favourite star, a highlighted smart-choice card, a strip of recent tiles,
 * grouped row cards and the speed-test strip body. Each piece reads a LocationItem's link state,
 * tone, availability, ping and grade to pick colours, glyphs and text, and passes taps up through
 * the callbacks it is given. Each pressable element passes one MutableInteractionSource to both
 * hxPressScale and its clickable, so the press scale follows the same presses as the ripple.
 * LocationGroup hosts LocationGroupContent, which calls the caller's row lambda once per item.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxSharedKeys
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.hxSharedElement
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ripple
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.veldario.vpn.platform.onSecondaryClick
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.hxPressScale
import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.copy.Copy
import kotlinx.coroutines.launch
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.hxSurface
import androidx.compose.runtime.key
import com.veldario.vpn.ui.design.HxGradients
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.HxFormat
import androidx.compose.foundation.layout.ColumnScope
import com.veldario.vpn.ui.design.HxDivider
import androidx.compose.foundation.layout.height
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxLinearProgress

/* Width of a row's flag slot: the flag plus a small gap. */
val RowFlag: Dp = HxSize.flag + HxSpace.sm

/**
 * Draws a flag in a box that is HxSpace.xs larger than the flag, so an optional tap beat and ring
 * sit around the flag without shrinking it. For example, a LocationRow flag of size RowFlag
 * occupies RowFlag + xs, which LocationGroupContent's divider inset counts on.
 */
@Composable
fun LocationFlag(
    countryCode: String,
    size: Dp,
    modifier: Modifier = Modifier,
    shared: Boolean = false,
    beat: TapBeat? = null,
    ring: HxTone? = null,
) {
    val c = Hx.colors
    // A null ring gives a null ink, so no border is added below.
    val ringInk = ring?.let { c.tone(it) }
    // The size is applied first, then the beat effect, then the ring border. Absent parts become a
    // plain Modifier, so the chain stays valid.
    val flagModifier = modifier
        .size(size + HxSpace.xs)
        .then(beat?.let { Modifier.tapBeat(it, c.accent) } ?: Modifier)
        .then(ringInk?.let { Modifier.border(HxSpace.xxs, it, HxShapes.pill) } ?: Modifier)

    Box(modifier = flagModifier, contentAlignment = Alignment.Center) {
        // The shared key is built from the country code, so only a shared flag with a non-blank
        // code joins a shared-element transition; a blank code never gets a key.
        val sharedModifier = if (shared && countryCode.isNotBlank()) {
            Modifier.hxSharedElement(HxSharedKeys.flag(countryCode))
        } else {
            Modifier
        }
        HxFlag(countryCode = countryCode, modifier = sharedModifier, size = size)
    }
}

/**
 * Shows a status dot and a single ellipsised line whose text comes from healthLine using the
 * item's grade, ping, link, availability and the current language. The text colour animates
 * between the tone colour and muted text as the link becomes active or inactive.
 */
@Composable
fun HealthLine(
    item: LocationItem,
    modifier: Modifier = Modifier,
    pulse: Boolean = true,
) {
    val lang = currentLanguage
    val c = Hx.colors
    val text = healthLine(
        grade = item.grade,
        pingMillis = item.pingMillis,
        link = item.link,
        available = item.available,
        language = lang,
    )
    // Tone colour while the link is active, muted otherwise.
    val ink by animateColorAsState(
        targetValue = if (item.link.active) c.tone(item.tone) else c.textMuted,
        animationSpec = Hx.motion.spec(VeldarioMotion.short()),
        label = "healthInk",
    )

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // The dot pulses only while the link is exactly Connecting and the caller has left pulse
        // on; any other link state gives a still dot.
        HxStatusDot(tone = item.tone, pulsing = pulse && item.link == LocationLink.Connecting)
        Text(
            text = text,
            color = ink,
            style = Hx.type.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A full-width list row for one location. A tap selects it, a long press or secondary click
 * toggles its favourite, and the chevron opens its routes. The flag, name and health line dim or
 * tint according to availability and link state.
 */
@Composable
fun LocationRow(
    item: LocationItem,
    onSelect: () -> Unit,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    sharedFlag: Boolean = false,
    beat: TapBeat? = null,
) {
    val c = Hx.colors
    val haptic = LocalHapticFeedback.current
    // This one source feeds both hxPressScale and combinedClickable, so the row scales to 0.985 on
    // exactly the presses that show the ripple.
    val source = remember { MutableInteractionSource() }
    val name = item.name.text()
    // The wash fades from transparent to the soft tone colour while the link is active, giving the
    // row a tinted background.
    val wash by animateColorAsState(
        if (item.link.active) c.toneSoft(item.tone) else Color.Transparent,
        Hx.motion.spec(VeldarioMotion.lightShift(), true),
        label = "rowWash",
    )
    // Clip and background come before the clickable, so the ripple stays inside the control shape.
    // Padding comes last, so the padded area is still part of the press target. With
    // item.available false the clickable is disabled, so taps and long presses are ignored.
    Row(
        modifier
            .testTag(testTag)
            .fillMaxWidth()
            .defaultMinSize(minHeight = HxSize.rowTall)
            .hxPressScale(source, 0.985f)
            .clip(HxShapes.control)
            .background(wash, HxShapes.control)
            .combinedClickable(
                interactionSource = source,
                indication = ripple(color = c.accent),
                enabled = item.available,
                onClickLabel = LocationsCopy.connectTo.with("name" to item.name).text(),
                role = Role.Button,
                onLongClickLabel = if (item.hasDetail)
                    (if (item.favorite) LocationsCopy.removeFavourite
                    else LocationsCopy.addFavourite).with("name" to item.name).text()
                else null,
                onLongClick = if (item.hasDetail) ({
                    // A long-press haptic plays before the favourite toggles. This path exists
                    // only when the item has detail; otherwise onLongClick and its label are both
                    // null.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onToggleFavorite()
                }) else null,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    onSelect()
                },
            )
            .onSecondaryClick(item.hasDetail) { onToggleFavorite() }
            .padding(start = HxSpace.md, top = HxSpace.xs, end = HxSpace.xxs, bottom = HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An unavailable location's flag is drawn at 40% alpha. The ring is passed only while the
        // link is active, so an idle row shows a plain flag.
        LocationFlag(
            item.countryCode,
            RowFlag,
            modifier = if (item.available) Modifier else Modifier.graphicsLayer { alpha = 0.4f },
            shared = sharedFlag,
            beat = beat,
            ring = item.tone.takeIf { item.link.active },
        )
        Spacer(Modifier.width(HxSpace.md))
        // The weighted column takes the width left over by the flag and the trailing controls, so
        // a long name ellipsises instead of pushing the star off the row.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                style = Hx.type.title,
                color = if (item.available) c.textStrong else c.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            HealthLine(item)
        }
        // The star and chevron appear only for items with detail, matching the long-press and
        // secondary-click gating above.
        if (item.hasDetail) {
            FavouriteStar(
                favorite = item.favorite,
                name = item.name.text(),
                onToggle = onToggleFavorite,
                testTag = LocationsTags.star(item.countryCode),
            )
            HxIconButton(
                HxIcons.chevron,
                LocationsCopy.openRoutes.with("name" to item.name).text(),
                onOpen,
                tint = c.textFaint,
                testTag = LocationsTags.open(item.countryCode),
            )
        } else {
            // Keeps the text column aligned with rows that show the star and chevron.
            Spacer(Modifier.width(HxSize.touch * 2))
        }
    }
}

/** The tappable favourite star of a location row. A tap fires a haptic tick and calls
 *  [onToggle]; a change of [favorite] pops the star, and becoming a favourite also flicks it.
 *  The star's tint animates between gold and the faint text colour.
 *
 *  The tap target is a touch-sized pill tile around the icon-sized glyph, announced as a
 *  checkbox with a localised label.
 */
@Composable
fun FavouriteStar(
    favorite: Boolean,
    name: String,
    onToggle: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    val policy = Hx.motion
    val haptic = LocalHapticFeedback.current
    // The flick holds the pop and burst animation state, which is drawn by starFeathers and
    // starFlickLayer on the icon below.
    val flick = remember { StarFlick() }
    // The last favourite state seen, seeded with the entry state so only a real change animates.
    var previous by remember { mutableStateOf(favorite) }
    val scope = rememberCoroutineScope()

    // Runs on each change of favorite. Becoming a favourite starts the burst in the remembered
    // scope, so it plays alongside the pop that runs in this effect. If another change cancels the
    // effect, that burst keeps going. previous is set only after popOnly returns, so if the effect
    // is cancelled before then, previous keeps its older value. For example, true then quickly
    // back to false leaves previous false, and the second change does not animate.
    LaunchedEffect(favorite) {
        if (favorite != previous) {
            if (favorite) scope.launch { flick.burstOnly(policy) }
            flick.popOnly(policy)
        }
        previous = favorite
    }

    val tint by animateColorAsState(
        targetValue = if (favorite) colors.gold else colors.textFaint,
        animationSpec = policy.spec(VeldarioMotion.short()),
        label = "starTint",
    )
    val interaction = remember { MutableInteractionSource() }
    // The label describes the action a tap will take: remove when already a favourite, add
    // otherwise. The name is already resolved, so it is wrapped with Copy.same before being
    // inserted.
    val label = text((if (favorite) LocationsCopy.removeFavourite else LocationsCopy.addFavourite)
        .with("name" to Copy.same(name)))
    val favouriteWord = text(LocationsCopy.favourite)

    Box(
        modifier = modifier
            .testTag(testTag)
            .size(HxSize.touch)
            .clip(HxShapes.pill)
            // Unbounded gold ripple with a radius of half the touch target.
            .clickable(
                interactionSource = interaction,
                indication = ripple(bounded = false, radius = HxSize.touch / 2, color = colors.gold),
                role = Role.Checkbox,
                onClick = remember(haptic, favorite, onToggle) {
                    {
                        haptic.performHapticFeedback(
                            if (favorite) HapticFeedbackType.ToggleOff
                            else HapticFeedbackType.ToggleOn,
                        )
                        onToggle()
                    }
                },
            )
            .semantics { starLabelSemantics(label, favorite, favouriteWord, this) },
        contentAlignment = Alignment.Center,
    ) {
        // Shows a filled star for a favourite and an outline otherwise. starFeathers draws the
        // gold flick effect, and the graphics layer scales the glyph by the flick's pop.
        Icon(
            imageVector = if (favorite) HxIcons.star else HxIcons.starOutline,
            // Decorative; the tile's semantics carries the label.
            contentDescription = null,
            modifier = Modifier
                .size(HxSize.icon)
                .starFeathers(flick, colors.gold)
                .graphicsLayer { starFlickLayer(flick, this) },
            tint = tint,
        )
    }
}

// Highlighted card row for the smart location choice.
@Composable
fun SmartChoiceCard(
    item: LocationItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    sharedFlag: Boolean = false,
    beat: TapBeat? = null,
) {
    // A location is counted as measured when it has a ping or a grade other than Unmeasured. For
    // example, no ping with grade Unmeasured and an inactive link shows the untested text instead
    // of HealthLine.
    val colors = Hx.colors
    val lang = currentLanguage
    val haptic = LocalHapticFeedback.current
    // Read once during composition, so the spine drawn below follows the current layout direction.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val interaction = remember { MutableInteractionSource() }
    val measured = item.pingMillis != null ||
        item.grade != LatencyGrade.Unmeasured

    // The whole card is the press target; the padding sits inside
    // the clickable area.
    val rowModifier = modifier
        .testTag("locations_smart")
        .fillMaxWidth()
        .hxPressScale(interaction, pressedScale = 0.985f)
        .hxSurface(
            level = HxLevel.High,
            shape = HxShapes.card,
            hairline = true,
        )
        .clip(HxShapes.card)
        .drawBehind {
            // The spine is one selection-border wide and spans the card's full height. It is drawn
            // behind the content and inside the clip, so the card's rounded corners trim it.
            val band = HxSize.selectionBorder.toPx()
            // Spine at the logical start edge: left in LTR,
            // right in RTL.
            val spineX = if (rtl) {
                // In RTL the spine starts one band-width from the right edge. For example, a card
                // 300 px wide with a 4 px band gets spineX = 296.
                size.width - band
            } else {
                0f
            }
            drawRect(
                color = colors.accent,
                topLeft = Offset(spineX, 0f),
                size = Size(
                    width = band,
                    height = size.height
                )
            )
        }
        .clickable(
            interactionSource = interaction,
            indication = ripple(
                color = colors.accent
            ),
            onClickLabel = LocationsCopy
                .connectTo
                .with(
                    "name" to item.name
                )
                .text(),
            role = Role.Button,
            onClick = {
                haptic.performHapticFeedback(
                    HapticFeedbackType.Confirm
                )
                onClick()
            }
        )
        .padding(HxSpace.lg)

    Box(
        modifier = rowModifier
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(
                HxSpace.sm
            )
        ) {
            // Header line: the wing mark and the smart-choice label, both in the accent text
            // colour.
            Row(
                horizontalArrangement = Arrangement.spacedBy(
                    HxSpace.xs
                ),
                verticalAlignment =
                    Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = HxIcons.wingMark,
                    contentDescription = null,
                    modifier =
                        Modifier.size(HxSize.iconMedium),
                    tint = colors.accentText
                )
                Text(
                    text =
                        LocationsCopy.smartChoice.text(),
                    color = colors.accentText,
                    style = Hx.type.label
                )
            }
            Row(
                verticalAlignment =
                    Alignment.CenterVertically
            ) {
                // The flag uses the leading-tile size and a tone ring only while the link is
                // active. ConnectOrb is sized to match its outer box.
                LocationFlag(
                    countryCode = item.countryCode,
                    size = HxSize.leadingTile,
                    shared = sharedFlag,
                    beat = beat,
                    ring = if (item.link.active) {
                        item.tone
                    } else {
                        null
                    },
                )
                Spacer(
                    modifier = Modifier.width(HxSpace.md)
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(
                        HxSpace.xxs
                    )
                ) {
                    Text(
                        text = item.name.text(),
                        color = colors.textStrong,
                        style = Hx.type.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // An active link shows HealthLine even when nothing has been measured.
                    if (item.link.active ||
                        measured
                    ) {
                        HealthLine(item)
                    } else {
                        // Not connected and no latency measured yet.
                        Text(
                            text =
                                LocationsCopy.smartChoiceUntested.text(),
                            color = colors.textMuted,
                            style = Hx.type.bodySmall,
                            maxLines = 2
                        )
                    }
                }
                Spacer(
                    modifier = Modifier.width(HxSpace.sm)
                )
                ConnectOrb(item)
            }
            // The explanatory subline appears only while the smart choice is not the active link.
            // It is resolved directly with the current language.
            if (!item.link.active) {
                Text(
                    text = LocationsCopy.smartChoiceSub
                        .resolve(lang),
                    color = colors.textFaint,
                    style = Hx.type.caption,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * A round, purely decorative connect glyph (contentDescription is null) at the end of the
 * smart-choice card. Its size is leadingTile + xs, the same as the outer box LocationFlag draws
 * for a leadingTile flag, so the two discs line up.
 */
@Composable
private fun ConnectOrb(item: LocationItem) {
    val colors = Hx.colors
    val active = item.link.active
    // The connect / "verified" affordance. When the link is active it is alight in the tone colour;
    // otherwise it is a calm ice disc with the neutral on-ice glyph.
    val size = HxSize.leadingTile + HxSpace.xs
    Box(
        modifier = Modifier
            .size(size)
            .then(
                if (active) {
                    // Active: the soft tone fill plus a hairline border in the tone colour at half
                    // alpha.
                    Modifier
                        .background(colors.toneSoft(item.tone), HxShapes.pill)
                        .border(HxSize.hairline, colors.tone(item.tone).copy(alpha = 0.5f), HxShapes.pill)
                } else {
                    Modifier.background(HxGradients.ice(colors), HxShapes.pill)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The check glyph is shown only when the link is exactly Verified; every other state,
        // active or not, shows the connect glyph.
        val glyph = if (item.link == LocationLink.Verified) HxIcons.check else HxIcons.connect
        val glyphColor = if (active) colors.tone(item.tone) else colors.onIce
        Icon(imageVector = glyph, contentDescription = null, modifier = Modifier.size(HxSize.icon), tint = glyphColor)
    }
}

/**
 * The **Recents** band — a row of tiles of recently used locations, in the order of [items]; tapping
 * one selects that location.
 *
 * [sharedFor] decides whether a tile is shown as shared, and [beatFor] supplies the [TapBeat] of each
 * tile. With fewer than three items the row is padded with empty slots.
 */
@Composable
fun RecentTiles(
    items: List<LocationItem>,
    onSelect: (LocationItem) -> Unit,
    modifier: Modifier = Modifier,
    sharedFor: (LocationItem) -> Boolean = { it.isSharedTile() },
    beatFor: (LocationItem) -> TapBeat = { it.tapBeatOf() },
) {
    // Each tile gets weight 1, so every slot has equal width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("locations_recents"),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Keying by item.key lets each tile's remembered interaction source follow its item when
        // the list is reordered.
        items.forEach { item ->
            key(item.key) {
                // The selection callback is bound per item, so RecentTile only needs a plain
                // click.
                RecentTile(
                    item = item,
                    onClick = { onSelect(item) },
                    modifier = Modifier.weight(1f),
                    shared = sharedFor(item),
                    beat = beatFor(item),
                )
            }
        }
        // Keep a three-slot grid even when fewer recents exist, so a lone tile does not stretch full-bleed.
        repeat(3 - items.size.coerceAtMost(3)) { Spacer(Modifier.weight(1f)) }
    }
}

/// A recent-location tile: the flag and name, with a status dot and a one-word
/// reading (link state, latency or grade) underneath.
@Composable
private fun RecentTile(item: LocationItem, onClick: () -> Unit, modifier: Modifier, shared: Boolean, beat: TapBeat) {
    // The tile shrinks to 0.96 on press, which is stronger than the 0.985 used for full-width
    // rows. Its clickable is disabled for unavailable items.
    val interaction = remember { MutableInteractionSource() }
    val haptic = LocalHapticFeedback.current
    val lang = currentLanguage
    // An active link raises the surface to High with a strong edge. Other tiles sit at Raised.
    Column(
        modifier = modifier
            .testTag(LocationsTags.recent(item.countryCode))
            .hxPressScale(interaction, pressedScale = 0.96f)
            .hxSurface(
                level = if (item.link.active) HxLevel.High else HxLevel.Raised,
                shape = HxShapes.control,
                strongEdge = item.link.active,
            )
            .clip(HxShapes.control)
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = Hx.colors.accent),
                role = Role.Button,
                enabled = item.available,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    onClick()
                },
                onClickLabel = LocationsCopy.connectTo.with("name" to item.name).text(),
            )
            .padding(horizontal = HxSpace.sm, vertical = HxSpace.md),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The flag is drawn at flag + xs, and LocationFlag adds another xs for its ring box.
        LocationFlag(
            countryCode = item.countryCode,
            size = HxSize.flag + HxSpace.xs,
            shared = shared,
            beat = beat,
            ring = if (item.link.active) item.tone else null,
        )
        Text(
            text = item.name.text(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = Hx.type.label,
            color = Hx.colors.textStrong,
            textAlign = TextAlign.Center,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
            HxStatusDot(tone = item.tone)
            // Latency is only shown for reachable locations.
            val ping = item.pingMillis?.takeIf { item.available }
            // Picks one short reading. An active link shows its short word, or nothing if it has
            // none. A ping that survives the availability filter shows the formatted latency,
            // falling back to a grade word if formatting yields null. Otherwise the grade word is
            // shown, or the Unreachable word for an unavailable item. For example, an available
            // item with a 42 ms ping shows HxFormat.latency(42, lang), while an unavailable one
            // with the same ping shows the Unreachable word.
            val reading = when {
                item.link.active -> item.link.shortWord?.resolve(lang).orEmpty()
                ping != null -> HxFormat.latency(ping, lang)
                    ?: (if (item.available) item.grade.word else LatencyGrade.Unreachable.word).resolve(lang)
                else -> (if (item.available) item.grade.word else LatencyGrade.Unreachable.word).resolve(lang)
            }
            Text(
                text = reading,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Hx.type.caption,
                color = Hx.colors.textMuted,
            )
        }
    }
}

// Rows of a location group, keyed by item, with an inset divider above each row after the first.
@Composable
private fun ColumnScope.LocationGroupContent(
    items: List<LocationItem>,
    row: @Composable (index: Int, item: LocationItem) -> Unit,
) {
    // Items are keyed by item.key, so each row's remembered state stays with its item as the list
    // changes.
    items.forEachIndexed { index, item ->
        key(item.key) {
            // The first row has no divider, so a group of n rows has n - 1 dividers. The inset is
            // md + RowFlag + xs + md, which is the row's start padding, the flag box and the
            // spacer, so each divider starts under the name text.
            if (index > 0) {
                HxDivider(
                    startInset = HxSpace.md + RowFlag + HxSpace.xs + HxSpace.md,
                )
            }
            row(index, item)
        }
    }
}

// Card content of the speed-test strip: the running icon, the title and progress text, the cancel
// button and the progress bar.
@Composable
internal fun ColumnScope.speedTestStripContent(
    test: SpeedTestUi.Running,
    onCancel: () -> Unit,
    colors: HxColors,
) {
    // The header row: an icon well, a weighted title and progress text column, and a small ghost
    // cancel button that calls onCancel.
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A ping test shows the timer icon; any other running test shows the speed icon.
        HxIconWell(if (test.ping) HxIcons.timer else HxIcons.speed)
        Column(modifier = Modifier.weight(1f)) {
            Text(runningTitle(test).text(), color = colors.textStrong, style = Hx.type.title, maxLines = 1)
            Text(speedTestProgressText(test), color = colors.textMuted, style = Hx.type.bodySmall)
        }
        HxButton(
            text = AppCopy.cancel.text(),
            onClick = onCancel,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            testTag = "locations_speed_cancel",
        )
    }
    Spacer(Modifier.height(HxSpace.md))
    // The progress bar reuses the running title as its accessibility description, and its end
    // padding keeps it clear of the card's trailing edge.
    Box(modifier = Modifier.padding(end = HxSpace.md), contentAlignment = Alignment.TopStart) {
        HxLinearProgress(progress = test.fraction, contentDescription = runningTitle(test).text())
    }
}

/** The star tile's label, its checked state, and the localised state word while it is a favourite. */
private fun starLabelSemantics(label: String, favorite: Boolean, favouriteWord: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
    semantics.toggleableState = ToggleableState(favorite)
    if (favorite) semantics.stateDescription = favouriteWord
}

/** Scales the star by the flick's pop. */
private fun starFlickLayer(flick: StarFlick, layer: GraphicsLayerScope) {
    // Both axes use the same pop value, so the star scales evenly. Because the value is read
    // inside the graphicsLayer block, a change in it updates the layer rather than recomposing the
    // star.
    layer.scaleX = flick.pop.value
    layer.scaleY = flick.pop.value
}

/** A recent tile outside a shared transition. */
private fun LocationItem.isSharedTile(): Boolean = false

/** A fresh, idle beat for a tile that is given none. */
private fun LocationItem.tapBeatOf(): TapBeat = TapBeat()

/**
 * The rows of one group on a raised card; [testTag] tags the card, and [rowContent] draws each
 * row with its index.
 */
@Composable
fun LocationGroup(
    items: List<LocationItem>,
    testTag: String,
    rowContent: @Composable (index: Int, item: LocationItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The rows sit on a raised card with xs padding. The dividers and rows are inside that
    // padding, so the divider inset still lines up with the row text.
    Column(
        modifier
            .testTag(testTag)
            .fillMaxWidth()
            .hxSurface(HxLevel.Raised, HxShapes.card)
            .padding(HxSpace.xs),
    ) {
        LocationGroupContent(items, rowContent)
    }
}
