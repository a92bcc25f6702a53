/*
 * Builds the "best location" card, the show-routes toggle and the per-country route chip row for
 * the locations screen. bestRowOf turns the auto-pick state plus the location list into a
 * BestRowUi, and BestCard renders it. BestCard chooses its subtitle, latency text and selection
 * marker from that value. RouteChips derives one chip per route from its method or lane, its grade
 * and its ping. Each chip reports taps through onSelect.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxToggleRow
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.design.rememberHxOverscrollEffect

/**
 * Resolves pickCode against the list by a case-insensitive country-code match and takes the first
 * hit. For example, pickCode "de" matches an item coded "DE", so pickCode becomes "DE" and
 * pickName and pingMillis come from that item. With no match or a null pickCode, the raw pickCode
 * is kept and both pickName and pingMillis stay null.
 */
internal fun bestRowOf(
    enabled: Boolean,
    pickCode: String?,
    failing: Boolean,
    locations: List<LocationItem>,
): BestRowUi {
    val pick = pickCode?.let { code ->
        locations.firstOrNull { it.countryCode.equals(code, ignoreCase = true) }
    }
    return BestRowUi(
        selected = enabled,
        pickCode = pick?.countryCode ?: pickCode,
        pickName = pick?.name,
        pingMillis = pick?.pingMillis,
        failing = failing,
    )
}

@Composable
internal fun BestCard(best: BestRowUi, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Hx.colors
    val lang = currentLanguage
    // A failing state overrides a known pick, so a resolved country is not shown while failing is
    // true. With neither, the generic subtitle is used.
    val sub = when {
        best.failing -> LocationsV3Copy.bestLooking
        best.pickName != null -> LocationsV3Copy.bestNow.with("country" to best.pickName)
        else -> LocationsV3Copy.bestSub
    }
    // Clipping to the card shape before clickable keeps the ripple inside the rounded surface.
    // Padding comes after clickable, so the whole padded card is the tap target. Role.RadioButton
    // together with the selected semantics lets accessibility services announce the card as a
    // selectable option. strongEdge draws the emphasised outline only while selected.
    Row(
        modifier = modifier
            .testTag("locations_best")
            .fillMaxWidth()
            .hxSurface(
                level = HxLevel.High,
                shape = HxShapes.card,
                strongEdge = best.selected,
            )
            .clip(HxShapes.card)
            .clickable(
                onClickLabel = LocationsCopy.connectTo.with("name" to LocationsV3Copy.best).text(),
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics { this.selected = best.selected }
            .padding(HxSpace.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(HxSize.leadingTile)
                .clip(HxShapes.pill)
                .background(colors.accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            // A null description keeps this bolt icon out of accessibility output. The card's
            // title and click label already describe the action.
            Icon(
                imageVector = HxIcons.bolt,
                contentDescription = null,
                tint = colors.accentText,
                modifier = Modifier.size(HxSize.iconMedium),
            )
        }
        Spacer(Modifier.width(HxSpace.md))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            Text(
                text = LocationsV3Copy.best.text(),
                style = Hx.type.titleLarge,
                color = colors.textStrong,
                maxLines = 1,
            )
            // The subtitle is resolved with the current language and can wrap to two lines before
            // it is ellipsized. It takes the caution colour only when failing.
            Text(
                text = sub.resolve(lang),
                style = Hx.type.bodySmall,
                color = if (best.failing) colors.caution else colors.textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Latency appears only when a matched location had a ping. An unmatched pick or an
        // unmeasured location simply omits it.
        best.pingMillis?.let { ms ->
            Text(
                text = HxFormat.latency(ms, lang),
                style = Hx.type.label,
                color = colors.textStrong,
                modifier = Modifier.padding(horizontal = HxSpace.sm),
            )
        }
        // Selected shows a filled check with a spoken description. Unselected shows an outlined
        // ring of the same size, so the row's layout does not shift when selection toggles.
        if (best.selected) {
            Box(
                modifier = Modifier.size(HxSize.icon).clip(HxShapes.pill).background(colors.accent),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = HxIcons.check,
                    contentDescription = LocationsV3Copy.bestChosen.text(),
                    tint = colors.onIce,
                    modifier = Modifier.size(HxSize.iconSmall),
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .size(HxSize.icon)
                    .border(HxSize.selectionBorder, colors.hairlineStrong, HxShapes.pill),
            )
        }
    }
}

@Composable
internal fun ShowRoutesToggle(checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // A thin wrapper that fixes the copy, icon and test tag for the route-visibility switch.
    // checked and onChange are passed straight through to HxToggleRow.
    HxToggleRow(
        title = LocationsV3Copy.showRoutes.text(),
        checked = checked,
        onCheckedChange = onChange,
        modifier = modifier,
        subtitle = LocationsV3Copy.showRoutesSub.text(),
        leadingIcon = HxIcons.tune,
        testTag = "locations_show_routes",
    )
}

/**
 * Route chips for one country, laid out in a horizontally scrolling row. A chip shows
 * the route's method when known, else its lane, plus its latency or a blocked note.
 * Pinned or active routes are accented; unreachable routes are disabled.
 */
@Composable
internal fun RouteChips(
    item: LocationItem,
    onSelect: (RouteItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    val lang = currentLanguage
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(
                state = rememberScrollState(),
                overscrollEffect = rememberHxOverscrollEffect(),
            )
            .padding(top = HxSpace.xs)
            .testTag(LocationsV3Tags.routes(item.countryCode)),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
    ) {
        // Without a known method, the chip falls back to the lane's localized label.
        item.routes.forEachIndexed { index, route ->
            val method = route.method
                ?.let { RouteMethod.title(it, lang) }
                ?: route.lane.label.resolve(lang)
            // Isolate the name so it stays intact under RTL.
            val name = "\u2068$method\u2069"
            val blocked = route.grade == LatencyGrade.Unreachable
            // Blocked takes priority over ping, so an unreachable route never shows a latency. A
            // route named "X" with 40 ms reads "X · " plus the formatted latency. With no ping and
            // no block, the chip shows only the name.
            val label = when {
                blocked -> "$name · ${LocationsV3Copy.routeBlocked.resolve(lang)}"
                route.pingMillis != null -> "$name · ${HxFormat.latency(route.pingMillis, lang)}"
                else -> name
            }
            // Pinned or active wins over blocked. A pinned route that is unreachable is still
            // drawn in accent text, though it stays disabled.
            val tone = when {
                route.pinned || route.link.active -> colors.accentText
                blocked -> colors.alert
                else -> colors.text
            }
            // Fall back to a positional id when the route has no subscription id.
            val routeId = route.subscriptionId.ifBlank { "${item.key}_$index" }
            // Disabling clickable for blocked routes means onSelect never fires for them. Pinned
            // chips also get the soft accent background. The test tag uses routeId, so chips
            // without a subscription id remain distinct by position.
            Text(
                text = label,
                style = Hx.type.caption,
                color = tone,
                maxLines = 1,
                modifier = Modifier
                    .clip(HxShapes.chip)
                    .background(if (route.pinned) colors.accentSoft else colors.surface2)
                    .clickable(
                        enabled = !blocked,
                        role = Role.Button,
                        onClick = { onSelect(route) },
                    )
                    .padding(horizontal = HxSpace.md, vertical = HxSpace.sm)
                    .testTag(LocationsV3Tags.route(routeId)),
            )
        }
    }
}
