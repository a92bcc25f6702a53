/*
 * Renders the detail screen for one country and routes every user action out through the
 * CountryDetailActions callbacks. Apart from remembered interaction sources, callbacks and colour
 * animations, it keeps no state of its own. The screen frame supplies the title, back navigation
 * and an optional favourite star. The body then shows a skeleton, a "country gone" empty state, or
 * the full content, depending on whether the item is present and whether loading is running. The
 * content stacks a hero, an unreachable banner when needed, a radio group with an automatic choice
 * plus one row per route, a lanes card and a speed-test button. Row selection comes from
 * state.manualMode and the routes' pinned flags.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxScreen
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBannerAction
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxStatusPill
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ripple
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.platform.onSecondaryClick
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.hxSelectedState
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.model.RouteLane
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.veldario.vpn.ui.design.HxCard
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTag
import androidx.compose.ui.semantics.testTag

/**
 * Falls back to the Locations tab title while the item is null. The favourite action appears only
 * once the item exists and has detail, because a null actions slot leaves the header without one.
 */
@Composable
fun CountryDetailScreen(
    state: CountryDetailState,
    actions: CountryDetailActions,
    modifier: Modifier = Modifier,
) {
    val item = state.item
    HxScreen(
        title = item?.let { LocationsCopy.openRoutes.with("name" to it.name).text() }
            ?: AppCopy.tabLocations.text(),
        testTag = "screen_country",
        modifier = modifier,
        onBack = actions.onBack,
        backLabel = AppCopy.back.text(),
        actions = if (item != null && item.hasDetail) {
            { CountryFavouriteAction(item, actions) }
        } else {
            null
        },
    ) {
        // The body is a ColumnScope extension so it can place its children directly in the
        // screen's column.
        CountryDetailBody(item, state, actions)
    }
}

/**
 * Draws the loaded country from top to bottom. pinnedHere is worked out once and handed to the
 * route group, so the automatic row and the route rows all judge selection against the same value.
 */
@Composable
private fun CountryContent(
    item: LocationItem,
    state: CountryDetailState,
    actions: CountryDetailActions,
) {
    val c = Hx.colors
    // This is true only when manual mode is on and at least one route in this country is pinned.
    // When it is false, no route row shows as selected.
    val pinnedHere = state.manualMode && item.routes.any { it.pinned }

    CountryHero(item)

    if (!item.available) {
        // Unreachable country: a callout, offering Smart when Smart picks a different location.
        val smart = state.smartChoice?.takeIf { it.key != item.key }
        HxBanner(
            title = LocationsCopy.unreachableTitle.with("name" to item.name).text(),
            message = LocationsCopy.unreachableSub.text(),
            tone = HxTone.Alert,
            icon = HxIcons.offline,
            primary = smart?.let {
                HxBannerAction(LocationsCopy.trySmart.text(), { actions.onTrySmart(it) }, "country_try_smart")
            },
            secondary = HxBannerAction(LocationsCopy.pickAnother.text(), actions.onBack, "country_back_to_locations"),
            testTag = "country_unreachable",
        )
    }

    // How to connect: header, explanation, then the route rows.
    Column(Modifier.padding(top = HxSpace.xs)) {
        HxSectionHeader(LocationsCopy.howToConnect.text())
        Text(
            LocationsCopy.howToConnectSub.text(),
            Modifier.padding(start = HxSpace.xs, end = HxSpace.xs, bottom = HxSpace.sm),
            color = c.textMuted,
            style = Hx.type.bodySmall,
        )
        // selectableGroup marks the automatic row and the route rows as one radio group for
        // accessibility services.
        HxRowGroup(Modifier.selectableGroup()) {
            CountryRouteGroup(pinnedHere, item, actions, c)
        }
        Text(
            ConfigShareCopy.routeHint.text(),
            Modifier.padding(start = HxSpace.xs, top = HxSpace.sm, end = HxSpace.xs),
            color = c.textMuted,
            style = Hx.type.caption,
        )
    }

    // Distinct route lanes through this country.
    LanesCard(item.routes.map { it.lane }.distinct())

    // Speed test for this country.
    HxButton(
        LocationsCopy.speedTest.text(),
        actions.onRunSpeedTest,
        Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.xs),
        style = HxButtonStyle.Tonal,
        leadingIcon = HxIcons.speed,
        testTag = "country_speed_test",
    )
}

/** The country's flag inside a tinted halo, then its name, health line and route count. */
@Composable
private fun CountryHero(item: LocationItem) {
    val colors = Hx.colors

    val lang = currentLanguage
    // The item's tone gives the halo colour, and the same tone also colours the status pill below.
    val halo = colors.tone(item.tone)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("country_hero")
            .padding(bottom = HxSpace.xs),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is HxSpace.huge larger than the flag, so the radial glow drawn behind it spreads
        // past the flag's edge.
        Box(
            modifier = Modifier
                .size(HxSize.heroTouch + HxSpace.huge)
                .drawBehind { drawHeroHalo(halo) },
            contentAlignment = Alignment.Center,
        ) {
            LocationFlag(
                countryCode = item.countryCode,
                size = HxSize.heroTouch,
                ring = if (item.link.active) item.tone else null,
            )
        }
        Text(
            text = item.name.text(),
            color = colors.textStrong,
            style = Hx.type.headline,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        // The pill pulses only while the link is Connecting.
        HxStatusPill(
            text = healthLine(item.grade, item.pingMillis, item.link, item.available, lang),
            tone = item.tone,
            pulsing = item.link == LocationLink.Connecting,
        )
        val count = item.routes.size
        // Only a count of exactly 1 uses the singular phrase. Zero and two or more both use
        // routesMany, so 0 routes reads with the plural form.
        val phrase = if (count == 1) LocationsCopy.routesOne else LocationsCopy.routesMany
        Text(phrase.with("n" to count).text(), color = colors.textFaint, style = Hx.type.caption)
    }
}

// One selectable row with leading, title, subtitle, trailing and title-extra slots,
// a radio mark and optional long-press handling.
@Composable
private fun ChoiceRow(
    title: String,
    selected: Boolean,
    onSelect: () -> Unit,
    testTag: String,
    leading: @Composable () -> Unit,
    subtitle: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    titleExtra: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    // Optional long-press. When non-null the row switches to a combined
    // click + long-click gesture and also reacts to secondary clicks.
    // Single taps still invoke onSelect.
    onLongPress: (() -> Unit)? = null,
    longPressLabel: String? = null,
    titleMaxLines: Int = 1,
) {
    // The layout is the same for both interaction paths. Only the modifier chain differs, chosen
    // by whether onLongPress is given.
    val hx = Hx.colors
    val haptic = LocalHapticFeedback.current
    val language = currentLanguage
    val interactionSource = remember { MutableInteractionSource() }
    // The selection fill fades between accentSoft and transparent rather than switching at once,
    // using the short motion spec.
    val fill by animateColorAsState(
        targetValue = if (selected) hx.accentSoft else Color.Transparent,
        animationSpec = Hx.motion.spec(
            VeldarioMotion.short()
        ),
        label = "choiceFill",
    )
    // The clip comes before the background and the interaction modifier, so the fill and the
    // ripple both stay inside the control shape. Disabled rows are drawn at 0.45 alpha but keep
    // their layout.
    val baseModifier = Modifier
        .testTag(testTag)
        .fillMaxWidth()
        .defaultMinSize(minHeight = HxSize.rowTall)
        .hxPressScale(interactionSource, 0.985f)
        .clip(HxShapes.control)
        .background(fill, HxShapes.control)
        .alpha(if (enabled) 1f else 0.45f)
    // Selection rows are exclusive single-choice controls, so expose them as radio
    // buttons instead of ordinary clickable rows.
    val semanticsModifier = if (onLongPress != null) {
        // combinedClickable, unlike selectable, reports no selected state. So the long-press path
        // adds selected and a stateDescription here, using the literal strings "Selected" and "Not
        // selected".
        Modifier.semantics {
            choiceRowSemantics(selected, this)
        }
    } else {
        Modifier
    }
    val interactionModifier = if (onLongPress != null) {
        // Keyed on onLongPress and haptic, the wrapped lambda keeps the same identity across
        // recompositions unless one of those changes.
        val longPressAction = remember(onLongPress, haptic) {
            {
                // The long-press haptic fires before the callback runs, so feedback comes even if
                // the callback navigates away.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongPress()
            }
        }
        val selectAction = remember(onSelect, haptic) {
            {
                // A tap gives the lighter SegmentTick haptic, which sets it apart from the
                // long-press feedback.
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onSelect()
            }
        }
        // This exposes the row as a radio button with a long-click action and label.
        // onSecondaryClick calls onLongPress straight away, with no haptic, so a secondary click
        // reaches the same action as a long press.
        semanticsModifier.combinedClickable(
            interactionSource = interactionSource,
            indication = ripple(color = hx.accent),
            enabled = enabled,
            role = Role.RadioButton,
            onClick = selectAction,
            onLongClick = longPressAction,
            onLongClickLabel = longPressLabel,
        ).hxSelectedState(selected, language).onSecondaryClick(
            enabled = enabled,
            action = remember(onLongPress) { { onLongPress() } },
        )
    } else {
        val selectAction = remember(onSelect, haptic) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onSelect()
            }
        }
        // selectable sets the selected semantics by itself, so this path needs no extra semantics
        // block.
        semanticsModifier.selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = ripple(color = hx.accent),
            enabled = enabled,
            role = Role.RadioButton,
            onClick = selectAction,
        ).hxSelectedState(selected, language)
    }

    // The padding comes after the interaction modifier, so the whole padded area takes touches and
    // shows the ripple.
    Row(
        modifier = baseModifier
            .then(interactionModifier)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // weight(1f) lets the text column take the width that is left over, which pushes the
        // trailing slot and the radio mark to the far end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight on the title lets a long title ellipsize while titleExtra, such as
                // the best-route star, stays visible beside it.
                Text(
                    text = title,
                    style = Hx.type.title,
                    color = if (selected) hx.accentText else hx.textStrong,
                    maxLines = titleMaxLines,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                titleExtra?.invoke()
            }
            subtitle?.invoke()
        }
        trailing?.invoke()
        // The radio mark always comes last, after any trailing content.
        RadioMark(selected = selected)
    }
}

/**
 * Applied only on the long-press path of ChoiceRow. It sets the selected flag and a spoken state,
 * which that path otherwise lacks.
 */
private fun choiceRowSemantics(
    selected: Boolean,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.selected = selected
    semantics.stateDescription = if (selected) "Selected" else "Not selected"
}

/**
 * Builds one route's ChoiceRow. onLongPress is always non-null here, so route rows always take the
 * combined-click path with sharing on long press.
 */
@Composable
private fun RouteRow(
    index: Int,
    route: RouteItem,
    best: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    onShare: () -> Unit,
) {
    val colors = Hx.colors
    val lang = currentLanguage
    // The lane decides the leading icon, its ink colour and the wash behind it.
    val (icon, ink, wash) = laneLook(route.lane)
    // An active link paints in its own tone; otherwise tint by the latency grade.
    val tone = if (route.link.tone != null && route.link.active) route.link.tone
        else route.grade.tone
    // This is null when the route has no method, and the title then falls back to a number counted
    // from 1. For example, index 0 shows as route 1.
    val methodTitle = route.method?.let { RouteMethod.title(it, lang) }
    // Routes without a method get a numbered title.
    ChoiceRow(
        title = methodTitle ?: text(LocationsCopy.routeNumber.with("n" to index + 1)),
        selected = selected,
        onSelect = onSelect,
        testTag = CountryDetailTags.route(route.subscriptionId),
        subtitle = { RouteRowLinkLine(route, tone, lang, colors) },
        leading = { LaneWell(icon = icon, ink = ink, wash = wash) },
        trailing = { RouteRowLaneTag(route) },
        titleExtra = if (best) {
            { Icon(HxIcons.star, contentDescription = null, tint = Hx.colors.gold) }
        } else null,
        enabled = route.grade != LatencyGrade.Unreachable,
        onLongPress = onShare,
        longPressLabel = text(ConfigShareCopy.title),
        titleMaxLines = if (route.method != null) 3 else 1,
    )
}

/**
 * A verified link shows only the short verified label. Any other link goes through healthLine,
 * with availability derived from the grade, so only an Unreachable grade counts as unavailable.
 */
private fun routeHealthLine(route: RouteItem, lang: AppLanguage): String =
    when (route.link) {
        LocationLink.Verified -> LocationsCopy.linkShortVerified.resolve(lang)
        else -> healthLine(route.grade, route.pingMillis, route.link,
            available = route.grade != LatencyGrade.Unreachable, lang)
    }

/**
 * Composable because it reads the theme colours. The when is exhaustive over RouteLane, and Backup
 * and Other share the same ink and wash and differ only in icon.
 */
@Composable
private fun laneLook(lane: RouteLane): Triple<ImageVector, Color, Color> {
    val colors = Hx.colors
    return when (lane) {
        RouteLane.Direct -> Triple(HxIcons.routeDirect, colors.accentText, colors.accentSoft)
        RouteLane.Vip -> Triple(HxIcons.routeVip, colors.gold, colors.goldSoft)
        RouteLane.Cloud -> Triple(HxIcons.routeCloud, colors.iceSoft, colors.accentSoft)
        RouteLane.Backup -> Triple(HxIcons.bolt, colors.textMuted, colors.surface3)
        RouteLane.Other -> Triple(HxIcons.locations, colors.textMuted, colors.surface3)
    }
}

/** Small lane badge: the lane icon on a tinted chip. */
@Composable
private fun LaneWell(icon: ImageVector, ink: Color, wash: Color) {
    Box(
        modifier = Modifier
            .size(HxSize.leadingTile)
            .background(wash, HxShapes.chip),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, because the row title and the lane tag already carry the
        // meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(HxSize.iconMedium), tint = ink)
    }
}

/**
 * Three full-width blocks at hero height stand in for content while the first load has not yet
 * produced an item.
 */
@Composable
private fun CountrySkeleton() {
    SheenColumn(
        Modifier.testTag("country_skeleton").padding(top = HxSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        repeat(3) {
            SkeletonBlock(Modifier.fillMaxWidth().height(HxSize.heroTouch), HxShapes.card)
        }
    }
}

// Favourite toggle shown in the country screen's header row.
@Composable
private fun RowScope.CountryFavouriteAction(
    item: LocationItem,
    actions: CountryDetailActions
) {
    // The toggle is remembered per actions and item and passes only the country code, so it has to
    // be rebuilt when the item changes.
    FavouriteStar(
        favorite = item.favorite,
        name = text(item.name),
        onToggle = remember(actions, item) { { actions.onToggleFavorite(item.countryCode) } },
        testTag = "country_favourite"
    )
}

/**
 * The ring animates between accent and strong hairline. Its outer size is iconMedium plus the
 * border width HxSpace.xxs, and the inner dot of size HxSpace.md is drawn only when the row is
 * selected.
 */
@Composable
private fun RadioMark(selected: Boolean) {
    val c = Hx.colors
    val ring by animateColorAsState(
        if (selected) c.accent else c.hairlineStrong,
        Hx.motion.spec(VeldarioMotion.short()),
        label = "radioRing"
    )
    val ringWidth = HxSize.iconMedium + HxSpace.xxs
    Box(
        Modifier
            .size(ringWidth)
            .border(HxSpace.xxs, ring, HxShapes.pill),
        contentAlignment = Alignment.Center
    ) {
        if (selected) Box(Modifier.size(HxSpace.md).background(c.accent, HxShapes.pill))
    }
}

/** Screen body: skeleton while the first load runs, an empty state when the country is gone, else the content. */
@Composable
private fun ColumnScope.CountryDetailBody(
    item: LocationItem?,
    state: CountryDetailState,
    actions: CountryDetailActions,
) {
    // The order of the checks matters. A missing item during loading shows the skeleton, and a
    // missing item after loading shows the empty state. A present item always shows the content,
    // even while a reload is running.
    if (item == null && state.loading) {
        CountrySkeleton()
    } else if (item == null) {
        HxEmptyState(
            title = LocationsCopy.countryGone.text(),
            message = LocationsCopy.countryGoneSub.text(),
            primary = HxStateAction(
                LocationsCopy.backToLocations.text(),
                actions.onBack,
                "country_back_to_locations",
                HxIcons.locations,
            ),
        )
    } else {
        CountryContent(item, state, actions)
    }
}

/** The automatic choice followed by one row per route, each below an inset divider. */
@Composable
private fun ColumnScope.CountryRouteGroup(
    pinnedHere: Boolean,
    item: LocationItem,
    actions: CountryDetailActions,
    colors: HxColors,
) {
    // The automatic row counts as selected only when nothing is pinned here, the country is
    // available and its link is not None. For example, with manual mode off it is selected for any
    // available, linked country.
    ChoiceRow(
        title = LocationsCopy.automatic.text(),
        selected = !pinnedHere && item.available && item.link != LocationLink.None,
        onSelect = actions.onAutomatic,
        testTag = "country_automatic",
        leading = { LaneWell(HxIcons.wingMark, colors.accentText, colors.accentSoft) },
        subtitle = {
            Text(
                LocationsCopy.automaticSub.text(),
                color = colors.textMuted,
                style = Hx.type.bodySmall,
            )
        },
        enabled = item.available,
        titleMaxLines = 2,
    )
    // The divider inset is md + leadingTile + md. That equals the row's start padding, plus the
    // lane tile, plus the row's spacing, so each divider starts under the title text rather than
    // under the icon.
    item.routes.forEachIndexed { index, route ->
        HxDivider(startInset = HxSpace.md + HxSize.leadingTile + HxSpace.md)
        RouteRow(
            index = index,
            route = route,
            // Only worth marking as best when there is a choice and the route is reachable.
            best = route.subscriptionId == item.bestSubscriptionId &&
                item.routes.size > 1 &&
                route.grade != LatencyGrade.Unreachable,
            selected = pinnedHere && route.pinned,
            onSelect = remember(actions, route) { { actions.onSelectRoute(route) } },
            onShare = remember(actions, route) { { actions.onShareRoute(route) } },
        )
    }
}

/** Soft radial glow behind the hero, centred on the drawing area. */
private fun DrawScope.drawHeroHalo(halo: Color) {
    // drawCircle with no radius fills a circle of half the smaller side. The gradient fades from
    // the halo colour at 22% alpha in the centre to transparent at the rim.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(halo.copy(alpha = 0.22f), Color.Transparent),
            center = Offset(size.width / 2f, size.height / 2f),
        ),
    )
}

private fun SemanticsPropertyReceiver.heroHeading() {
    heading()
}

private fun SemanticsPropertyReceiver.choiceSelected(selected: Boolean) {
    this.selected = selected
}

@Composable
private fun RouteLeading(icon: ImageVector, ink: Color, wash: Color) {
    LaneWell(icon, ink, wash)
}

// Link status dot with the route's health line, plus an optional caption naming the route's source.
@Composable
private fun RouteRowLinkLine(route: RouteItem, tone: HxTone, lang: AppLanguage, colors: HxColors) {
    Column(verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot pulses only while the route's link is Connecting.
            HxStatusDot(tone = tone, pulsing = route.link == LocationLink.Connecting)
            // The text takes the tone colour only while the link is active, and otherwise uses
            // muted text. That mirrors the tone choice in RouteRow.
            Text(
                routeHealthLine(route, lang),
                style = Hx.type.bodySmall,
                color = if (route.link.active) colors.tone(tone) else colors.textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The source caption is added only when the route names a source. Otherwise the column
        // holds only the status line.
        route.source?.let {
            Text(
                text(LocationsCopy.routeSource.with("name" to it)),
                style = Hx.type.caption,
                color = colors.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Tag showing the route's lane; VIP lanes get the highlighted style.
@Composable
private fun RouteRowLaneTag(route: RouteItem) {
    HxTag(text(route.lane.chip), gold = route.lane == RouteLane.Vip)
}

private fun Modifier.lanesCardHeading(): Modifier = this.semantics { heading() }

// Card listing the route lanes, each with an icon, a label and a short info line.
@Composable
private fun LanesCard(lanes: List<RouteLane>) {
    val c = Hx.colors
    HxCard {
        Text(
            text = LocationsCopy.lanesTitle.text(),
            style = Hx.type.title,
            color = c.textStrong,
            modifier = Modifier.semantics { testTag = "locations-lanes-card" },
        )
        // Sorting by ordinal lists lanes in enum declaration order, whatever order the routes came
        // in.
        for (lane in lanes.sortedBy { it.ordinal }) {
            // Only the icon and the ink are taken from laneLook; this card draws no wash tile
            // behind the icon.
            val (icon, ink) = laneLook(lane)
            Row(
                Modifier.padding(top = HxSpace.md),
                horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = ink,
                    modifier = Modifier.padding(top = HxSpace.xxs).size(HxSize.iconMedium),
                )
                Column(Modifier.weight(1f)) {
                    // Each lane shows its label with a one-line explanation beneath it, both
                    // resolved through the lane's own copy entries.
                    Text(
                        text = lane.label.text(),
                        style = Hx.type.bodyStrong,
                        color = c.text,
                    )
                    Text(
                        text = lane.info.text(),
                        style = Hx.type.bodySmall,
                        color = c.textMuted,
                    )
                }
            }
        }
    }
}
