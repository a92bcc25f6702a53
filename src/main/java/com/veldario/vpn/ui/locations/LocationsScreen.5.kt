package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxErrorState
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStateBlock
import com.veldario.vpn.ui.design.HxTone

// Pushes the content down while the pull-to-refresh gesture is in progress,
// capped at 1.5x of the threshold distance.
private fun graphicsTranslation(
    refreshState: PullToRefreshState,
    threshold: Dp,
    graphicsLayer: GraphicsLayerScope,
) {
    // Only pulls downward: a negative fraction is clamped to 0, and past 1.5 the offset stops
    // growing. With an 80dp threshold at density 2 (160px), a full pull (fraction 1.0) moves the
    // content 56px, and the maximum (1.5) moves it 84px.
    graphicsLayer.translationY =
        refreshState.distanceFraction.coerceIn(0f, 1.5f) *
            graphicsLayer.run {
                // toPx needs a density, which GraphicsLayerScope provides, so the conversion runs
                // inside that scope.
                threshold.toPx()
            } *
            0.35f
}

@Composable
private fun LazyItemScope.headerItem(
    state: LocationsUiState,
    actions: LocationsActions,
    clock: EntranceClock,
) {
    // The header takes entrance index 0, and the body items in this file use 1 or later.
    LocationsHeader(
        state = state,
        actions = actions,
        modifier = Modifier.contentWidth().entrance(clock, 0),
    )
}

// Remembers which row was tapped (as "section:key") before opening the country.
private fun openLocationItem(
    actions: LocationsActions,
    sharedOrigin: MutableState<String>,
    section: String,
    item: LocationItem,
) {
    // Set before navigating so the origin is already recorded when the country opens. Including
    // the section keeps one item listed in two sections from sharing an origin.
    sharedOrigin.value = "$section:${item.key}"
    actions.onOpenCountry(item.countryCode)
}

@Composable
private fun LazyItemScope.skeletonItem(
    clock: EntranceClock,
) {
    Column(
        modifier = Modifier.contentWidth().testTag("locations_skeleton"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
    ) {
        // A disabled field with an empty value and a no-op change handler stands in for search
        // while loading, so it cannot take input.
        LocationsSearchField(
            value = "",
            onValueChange = {},
            enabled = false,
            modifier = Modifier.entrance(clock, 1),
        )
        LocationsSkeleton(modifier = Modifier.entrance(clock, 2))
    }
}

@Composable
private fun LazyItemScope.emptyItem(
    actions: LocationsActions,
    clock: EntranceClock,
) {
    HxEmptyState(
        title = text(LocationsCopy.emptyTitle),
        description = text(LocationsCopy.emptySub),
        primaryAction =
            HxStateAction(
                label = text(AppCopy.addSubscription),
                onClick = actions.onAddSubscription,
                testTag = "locations_add_empty",
                icon = HxIcons.add,
            ),
        modifier =
            Modifier
                .contentWidth()
                .padding(top = HxSpace.huge)
                .entrance(clock, 1),
    )
}

@Composable
private fun LazyItemScope.expiredItem(
    actions: LocationsActions,
    state: LocationsUiState,
    clock: EntranceClock,
) {
    // Copied to a local so the click lambda captures a fixed id. With an id the secondary action
    // switches account; with null it falls back to adding a subscription.
    val switchAccountId = state.switchAccountId
    HxStateBlock(
        tone = HxTone.Alert,
        icon = HxIcons.lock,
        title = text(LocationsCopy.expiredTitle),
        description = text(LocationsCopy.expiredSub),
        primaryAction =
            HxStateAction(
                label = text(AppCopy.renew),
                onClick = actions.onRenew,
                testTag = "locations_renew",
                icon = HxIcons.renew,
            ),
        secondaryAction =
            switchAccountId?.let { accountId ->
                HxStateAction(
                    label = text(LocationsCopy.switchAccount),
                    onClick = { actions.onSwitchAccount(accountId) },
                    testTag = "locations_switch_account",
                    icon = HxIcons.account,
                )
            } ?: HxStateAction(
                label = text(LocationsCopy.addAnother),
                onClick = actions.onAddSubscription,
                testTag = "locations_add_expired",
                icon = HxIcons.add,
            ),
        modifier =
            Modifier
                .contentWidth()
                .padding(top = HxSpace.huge)
                .entrance(clock, 1),
        testTag = "state_expired",
    )
}

@Composable
private fun LazyItemScope.errorItem(
    actions: LocationsActions,
    clock: EntranceClock,
) {
    HxErrorState(
        title = text(LocationsCopy.errorTitle),
        description = text(LocationsCopy.errorSub),
        primaryAction =
            HxStateAction(
                label = text(AppCopy.retry),
                onClick = actions.onRetry,
                testTag = "locations_retry",
                icon = HxIcons.refresh,
            ),
        secondaryAction =
            HxStateAction(
                label = text(AppCopy.help),
                onClick = actions.onOpenHelp,
                testTag = "locations_help",
                icon = HxIcons.help,
            ),
        modifier =
            Modifier
                .contentWidth()
                .padding(top = HxSpace.huge)
                .entrance(clock, 1),
    )
}
