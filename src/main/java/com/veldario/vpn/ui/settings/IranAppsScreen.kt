/*
 * Renders the settings screen where the user picks which installed apps bypass the tunnel, from a
 * state snapshot and a bundle of callbacks. The list of apps is first narrowed by the search query
 * and then split into a recommended group and the rest. One lazy list shows an intro card, a
 * search field and one of four bodies: loading, empty, no match, or the grouped rows. Each row
 * toggle calls actions.onToggle with the package name. A bottom apply bar appears while
 * state.changed is true, and the list's tail padding grows to match so the last row stays
 * reachable.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSearchField
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxSwitchVisual
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.design.hxSwitchState
import com.veldario.vpn.ui.design.rememberHxHaptics
import com.veldario.vpn.ui.design.selectAll

/** How many placeholder rows the loading state shows. */
private const val LOADING_ROWS = 6

@Composable
fun IranAppsScreen(
    state: IranAppsUiState,
    actions: IranAppsActions,
    modifier: Modifier = Modifier,
) {
    // Stays null for as long as state.apps is null, and the when block below reads that null as
    // the loading state. Keying remember on both apps and query means typing re-filters without
    // re-filtering on unrelated recompositions.
    val filtered =
        remember(state.apps, state.query) {
            state.apps?.let { IranAppsCatalog.filter(it, state.query) }
        }
    // A null filtered list gives an empty partition here, so during loading both groups are empty
    // and neither section is emitted.
    val recommended = remember(filtered) { (filtered ?: emptyList()).filter { it.recommended } }
    // Together with the line above, this makes a complete, non-overlapping split of filtered, so
    // every matching app appears in exactly one section.
    val others = remember(filtered) { (filtered ?: emptyList()).filterNot { it.recommended } }

    // The top-bar action is drawn only when actions.onBrowse is non-null; otherwise the screen has
    // no header action at all.
    HxScreen(
        title = text(SettingsCopy.appsTitle),
        testTag = "screen_iran_apps",
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
        modifier = modifier.imePadding(),
        // The list scrolls on its own; a scrolling screen would leave its weighted box no height.
        scrollable = false,
        contentPadding = PaddingValues(HxSpace.none),
        actions = {
            actions.onBrowse?.let { browse ->
                HxButton(
                    text = text(DesktopCopy.browseProgram),
                    onClick = browse,
                    style = HxButtonStyle.Tonal,
                    size = HxButtonSize.Small,
                    leadingIcon = HxIcons.add,
                    testTag = "iran_apps_browse",
                )
            }
        },
    ) {
        // The screen owns the vertical space so the apply bar can anchor to the bottom edge. The list
        // scrolls independently and is padded at its tail so the last row never tucks behind the bar
        // while a change is pending.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // The pending-change clearance of two large button heights plus xxxl covers the apply
            // bar's caption, button and padding. Without it the final rows would sit under the
            // bar. When nothing is pending, only the plain xxxl tail is left.
            val barClearance = if (state.changed) HxSize.buttonLarge * 2 + HxSpace.xxxl else HxSpace.xxxl
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = HxSpace.gutter, end = HxSpace.gutter, bottom = barClearance),
                verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
            ) {
                // The count is the size of state.excluded, not of the filtered list, so it counts
                // every selected package even when a search hides some of them.
                item(key = "intro") { Intro(selectedCount = state.excluded.size) }
                // The search field lives inside the lazy list, so it scrolls away with the content
                // rather than staying pinned.
                item(key = "search") {
                    HxSearchField(
                        query = state.query,
                        onQueryChange = actions.onQuery,
                        placeholder = text(SettingsCopy.appsSearchPlaceholder),
                        label = text(SettingsCopy.appsSearch),
                        clearLabel = text(SettingsCopy.appsClearSearch),
                        testTag = "iran_apps_search",
                        clearTestTag = "iran_apps_clear_search",
                        modifier = Modifier.padding(top = HxSpace.sm, bottom = HxSpace.xs),
                    )
                }

                when {
                    // The branches are checked in order, so loading wins first. Because filtered
                    // is a local val, it is smart-cast to non-null in the branches that follow.
                    filtered == null -> item(key = "loading") { LoadingRows() }
                    // Reached only once apps has loaded, so here isNullOrEmpty means an empty
                    // catalog, shown without a clear-search action since a query cannot help.
                    state.apps.isNullOrEmpty() -> item(key = "empty") { HxEmptyState(title = text(SettingsCopy.appsEmptyTitle), message = text(SettingsCopy.appsEmptySub)) }
                    // The catalog has apps but the query matched none of them. Clearing the search
                    // through onQuery("") restores the full list.
                    filtered.isEmpty() ->
                        item(key = "no-match") {
                            HxEmptyState(
                                title = text(SettingsCopy.appsNoMatchTitle),
                                message = text(SettingsCopy.appsNoMatchSub),
                                icon = HxIcons.search,
                                primary = HxStateAction(text(SettingsCopy.appsClearSearch), { actions.onQuery("") }),
                                testTag = "iran_apps_no_match",
                            )
                        }
                    else -> {
                        // The header, its select-all button and the group card appear only when at
                        // least one recommended app survives the filter.
                        if (recommended.isNotEmpty()) {
                            item(key = "rec-header") {
                                // Computed from the filtered recommended list, so select-all only
                                // touches apps the current search shows. For example, with three
                                // visible recommended apps and one already excluded, the button
                                // calls onToggle twice with true.
                                val unselected = recommended.filter { it.packageName !in state.excluded }
                                HxSectionHeader(
                                    text(SettingsCopy.appsRecommended),
                                    modifier = itemMotion(),
                                    trailing = {
                                        if (unselected.isNotEmpty()) {
                                            // The button hides once every visible recommended app
                                            // is selected, so it never issues toggles that change
                                            // nothing.
                                            HxButton(
                                                text = text(SettingsCopy.appsSelectRecommended),
                                                onClick = { unselected.forEach { actions.onToggle(it.packageName, true) } },
                                                style = HxButtonStyle.Ghost,
                                                size = HxButtonSize.Small,
                                                leadingIcon = HxIcons.selectAll,
                                                testTag = "iran_apps_select_recommended",
                                            )
                                        }
                                    },
                                )
                            }
                            // All recommended rows share one lazy item inside one raised card, so
                            // they animate and scroll as a single block rather than as separate
                            // items.
                            item(key = "rec-group") {
                                Column(
                                    modifier =
                                        itemMotion()
                                            .fillMaxWidth()
                                            .hxSurface(HxLevel.Raised, HxShapes.card, hairline = true)
                                            .padding(HxSpace.xs),
                                ) {
                                    // A divider goes only before rows after the first, so n rows
                                    // get n minus 1 hairlines and none at the card edges.
                                    recommended.forEachIndexed { index, entry ->
                                        if (index > 0) RowDividerInset()
                                        AppRow(entry, state.excluded.contains(entry.packageName), actions.onToggle)
                                    }
                                }
                            }
                        }
                        // When there are no recommended apps, the remaining apps are the whole
                        // list, so the header label switches between the all and other copy.
                        if (others.isNotEmpty()) {
                            item(key = "all-header") {
                                HxSectionHeader(
                                    if (recommended.isEmpty()) {
                                        text(SettingsCopy.appsAll)
                                    } else {
                                        text(SettingsCopy.appsOther)
                                    },
                                    modifier = itemMotion().padding(top = HxSpace.sm),
                                )
                            }
                            // Each row gets its own stable key built from the package name, so a
                            // row's identity and toggle animation follow the app as filtering
                            // reorders or removes neighbours.
                            items(others, key = { "app-${it.packageName}" }) { entry ->
                                AppRow(entry, state.excluded.contains(entry.packageName), actions.onToggle)
                            }
                        }
                    }
                }
            }

            // Drawn after the LazyColumn inside the same Box, so it layers over the list's bottom
            // edge instead of pushing it up.
            ApplyBar(
                visible = state.changed,
                connected = state.connected,
                onApply = actions.onApply,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * The placement motion for the apps catalog rows, gated on reduced-motion: with it on, rows get no
 * item animation at all.
 */
@Composable
private fun LazyItemScope.itemMotion(): Modifier =
    if (Hx.motion.reduceMotion) {
        // Must be an extension on LazyItemScope because animateItem is only available inside a
        // lazy item. Callers outside a lazy item cannot use it.
        Modifier
    } else {
        Modifier.animateItem(
            placementSpec = VeldarioMotion.spatial(),
            fadeInSpec = VeldarioMotion.short(),
            fadeOutSpec = VeldarioMotion.micro(),
        )
    }

/** The pre-selection explainer plus a running count of how many apps are currently going direct. */
@Composable
private fun Intro(selectedCount: Int) {
    // The flag, title and subtitle are static; only the tag below depends on input.
    HxCard(
        modifier = Modifier.padding(top = HxSpace.xs),
        testTag = "iran_apps_intro",
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.Top,
        ) {
            HxFlag(countryCode = "IR", size = HxSize.leadingTile)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
                Text(text(SettingsCopy.appsIntroTitle), style = Hx.type.title, color = Hx.colors.textStrong)
                Text(
                    text = text(SettingsCopy.appsIntroSub),
                    style = Hx.type.bodySmall,
                    color = Hx.colors.textMuted,
                )
                // Zero selected apps hides the count tag entirely rather than showing a zero.
                if (selectedCount > 0) {
                    HxTag(
                        text(SettingsCopy.appsSelected.with("n" to selectedCount)),
                        modifier = Modifier.padding(top = HxSpace.xs),
                        icon = HxIcons.check,
                        tone = HxTone.Verified,
                    )
                }
            }
        }
    }
}

/**
 * One installed Iran app: icon, name, and a toggle to route it direct. The whole row is the toggle
 * target (no separate tap). The row tints and the "direct" note fade in only once it is selected.
 */
@Composable
private fun AppRow(
    entry: IranAppEntry,
    checked: Boolean,
    onToggle: (packageName: String, directly: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colors are read once and reused for the wash target and the text, so both follow the same
    // theme instance.
    val colors = Hx.colors
    val haptics = rememberHxHaptics()
    // Animating from verifiedSoft with alpha 0 rather than from another color keeps the hue fixed,
    // so the tint only fades in and out.
    val wash by animateColorAsState(
        targetValue = if (checked) colors.verifiedSoft else colors.verifiedSoft.copy(alpha = 0f),
        animationSpec = Hx.motion.spec(VeldarioMotion.short()),
        label = "appRowWash",
    )
    // One handler drives the whole row: a haptic, then the state change.
    val onChange = { next: Boolean ->
        if (next) haptics.toggleOn() else haptics.toggleOff()
        onToggle(entry.packageName, next)
    }
    // Modifier order matters here. Clipping before toggleable keeps the press feedback inside the
    // rounded shape. Padding comes last, so the touch target covers the padded area too. The test
    // tag is built per package from IranAppsTags.app.
    Row(
        modifier =
            modifier
                .testTag(IranAppsTags.app(entry.packageName))
                .fillMaxWidth()
                .defaultMinSize(minHeight = HxSize.row)
                .clip(HxShapes.control)
                .background(wash, HxShapes.control)
                .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
                .hxSwitchState(checked, currentLanguage)
                .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Long labels are held to one line with an ellipsis, so every row keeps the same height
        // next to the icon tile.
        AppIcon(entry)
        Column(Modifier.weight(1f)) {
            Text(
                text = entry.label,
                style = Hx.type.bodyStrong,
                color = colors.textStrong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The direct caption expands and collapses with the checked state, which changes the
            // row height while it animates.
            AnimatedVisibility(
                visible = checked,
                enter = revealEnter(),
                exit = revealExit(),
            ) {
                Text(text(SettingsCopy.appsDirect), style = Hx.type.caption, color = colors.verified)
            }
        }
        // Purely visual: the row is the toggle, so the switch must not intercept the tap.
        HxSwitchVisual(checked)
    }
}

/** The app's own launcher icon, or a monogram placeholder when none rendered. */
@Composable
private fun AppIcon(entry: IranAppEntry) {
    // When the app supplies a bitmap it is drawn as is; otherwise a monogram tile of the same size
    // stands in, so the rows stay aligned.
    val colors = Hx.colors
    val icon = entry.icon
    if (icon != null) {
        // contentDescription is null because the row's label already names the app, and a
        // description here would read it twice.
        Image(
            bitmap = icon,
            contentDescription = null,
            modifier = Modifier.size(HxSize.leadingTile).clip(HxShapes.chip),
        )
    } else {
        // clearAndSetSemantics hides the monogram letter from accessibility services for the same
        // reason.
        Box(
            modifier =
                Modifier
                    .size(HxSize.leadingTile)
                    .background(colors.surface2, HxShapes.chip)
                    .clearAndSetSemantics { },
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty label yields an empty string, leaving a blank tile rather than
            // throwing.
            Text(
                text = entry.label.take(1).uppercase(),
                style = Hx.type.label,
                color = colors.textMuted,
            )
        }
    }
}

/** A hairline between two rows, inset past the icon tile. */
@Composable
private fun RowDividerInset() {
    // The start inset adds up the row's horizontal padding, the icon tile and the gap after it, so
    // the line begins under the text column. The end padding matches the row's padding on the
    // other side.
    HxDivider(
        modifier = Modifier.padding(end = HxSpace.md),
        startInset = HxSpace.md + HxSize.leadingTile + HxSpace.md,
    )
}

/**
 * The loading state: a placeholder section header, [LOADING_ROWS] catalog-shaped rows (icon tile, bar,
 * switch chip) and a caption.
 */
@Composable
private fun LoadingRows() {
    // The loading body takes the place of the whole list content, not individual rows, so it
    // appears as a single lazy item.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("iran_apps_loading").padding(top = HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The section header the loaded list will have above its rows.
        HxSkeleton(modifier = Modifier.width(HxSize.contentMaxWidth / 3).height(HxSpace.md))
        // Each placeholder row mirrors the loaded layout: an icon-sized tile, a flexible bar where
        // the name goes, and a pill shaped like the switch.
        repeat(LOADING_ROWS) {
            Row(
                modifier = Modifier.padding(horizontal = HxSpace.md),
                horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HxSkeleton(modifier = Modifier.size(HxSize.leadingTile))
                HxSkeleton(modifier = Modifier.weight(1f).height(HxSpace.lg))
                HxSkeleton(modifier = Modifier.size(width = HxSize.buttonMedium, height = HxSize.iconLarge), shape = HxShapes.pill)
            }
        }
        Text(
            text = text(SettingsCopy.appsLoading),
            style = Hx.type.caption,
            color = Hx.colors.textFaint,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
        )
    }
}

/**
 * The pending-apply bar, shown while a change is pending. Its caption depends on whether the tunnel is
 * currently connected.
 */
@Composable
private fun ApplyBar(
    visible: Boolean,
    connected: Boolean,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The reduced-motion flag is read once here and chooses between fade-only and slide-plus-fade
    // for both enter and exit.
    val policy = Hx.motion
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter =
            if (policy.reduceMotion) {
                // Under reduced motion only a fade is used, wrapped in policy.finite.
                fadeIn(policy.finite(VeldarioMotion.short()))
            } else {
                // The offset lambda returns the bar's full height, so it slides in from just below
                // its own bottom edge.
                slideInVertically(VeldarioMotion.spatial()) { it } + fadeIn(VeldarioMotion.short())
            },
        exit =
            if (policy.reduceMotion) {
                fadeOut(policy.finite(VeldarioMotion.short()))
            } else {
                // The exit uses mediumOut for both slide and fade, so the two finish together.
                slideOutVertically(VeldarioMotion.mediumOut()) { it } + fadeOut(VeldarioMotion.mediumOut())
            },
    ) {
        // The surface fills the full width and navigationBarsPadding sits inside it, so the bar's
        // background extends under the system navigation area while its content stays clear of it.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .hxSurface(HxLevel.High, HxShapes.sheetTop, hairline = true)
                    .navigationBarsPadding()
                    .testTag("iran_apps_apply_bar"),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn before fillMaxWidth caps the column at contentMaxWidth on wide screens. The
            // Box's centre alignment then centres the capped column.
            Column(
                modifier =
                    Modifier
                        .widthIn(max = HxSize.contentMaxWidth)
                        .fillMaxWidth()
                        .padding(horizontal = HxSpace.gutter, vertical = HxSpace.md),
                verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only the caption depends on the connection. The apply button and its callback
                // are the same either way.
                Text(
                    text = text(if (connected) SettingsCopy.appsApplyConnected else SettingsCopy.appsApplyLater),
                    style = Hx.type.caption,
                    color = Hx.colors.textMuted,
                )
                HxButton(
                    text = text(SettingsCopy.appsApply),
                    onClick = onApply,
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = HxIcons.check,
                    testTag = "iran_apps_apply",
                )
                // Extra bottom room below the button, on top of the column's vertical padding.
                Spacer(Modifier.height(HxSpace.xxs))
            }
        }
    }
}
