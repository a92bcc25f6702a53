package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.components.RefreshIconButton
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.HashMap

@Composable
private fun LocationsHeader(
    state: LocationsUiState,
    actions: LocationsActions,
    modifier: Modifier = Modifier
) {
    val lang = currentLanguage
    val colors = Hx.colors

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets the title column take the free width, pushing the buttons to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text(AppCopy.tabLocations),
                color = colors.textStrong,
                style = Hx.type.headline,
                modifier = Modifier.semantics {
                    // Marks the title as a heading for accessibility navigation.
                    heading()
                }
            )
            if (state.phase == LocationsPhase.Ready && state.locations.isNotEmpty()) {
                Text(
                    locationsSummary(state.locations.size, state.routeCount, lang),
                    color = colors.textMuted,
                    style = Hx.type.bodySmall
                )
            }
        }
        // Speed test and refresh appear only when Ready; Add is always shown.
        if (state.phase == LocationsPhase.Ready) {
            HxIconButton(
                HxIcons.Speed,
                text(LocationsCopy.SpeedTest),
                onClick = actions.onRunSpeedTest,
                iconTint = colors.accentText,
                tooltip = true,
                testTag = "locations_speed_test"
            )
            Spacer(Modifier.width(HxSpace.Sm))
            RefreshIconButton(
                refreshing = state.refreshing,
                refreshDescription = text(LocationsCopy.UpdateSubscriptions),
                updatingDescription = text(LocationsCopy.UpdatingSubscriptions),
                onClick = actions.onRefreshSubscriptions,
                testTag = "locations_update_subscriptions",
                enabled = true,
                tint = colors.text
            )
            Spacer(Modifier.width(HxSpace.Sm))
        }
        HxIconButton(
            HxIcons.Add,
            text(AppCopy.AddSubscription),
            onClick = actions.onAddSubscription,
            iconTint = colors.text,
            tooltip = true,
            testTag = "locations_add"
        )
    }
}

// One beat per "section:key", created on first use.
private fun beatFor(beats: HashMap<String, TapBeat>, section: String, item: LocationItem): TapBeat =
    beats.getOrPut("$section:${item.key}") { TapBeat() }

// The item that was tapped owns the shared element; otherwise the current list ("search" or "all") does.
private fun sharedFor(
    searching: Boolean,
    sharedOrigin: MutableState<String?>,
    section: String,
    item: LocationItem
): Boolean {
    // Items without a detail view never take part in the shared transition.
    if (!item.hasDetail) return false
    val origin = sharedOrigin.value
    // Takes the key after the first colon, e.g. "search:de" gives "de". A null origin gives null,
    // so the else branch decides.
    val originCode = origin?.substringAfter(':')
    return if (originCode == item.key) {
        // When the same location appears in both lists, only the copy in the section it was tapped
        // from claims the shared element, so two elements never share one key.
        origin == "$section:${item.key}"
    } else {
        section == if (searching) "search" else "all"
    }
}

private fun selectLocation(
    scope: CoroutineScope,
    actions: LocationsActions,
    sharedOrigin: MutableState<String?>,
    beats: HashMap<String, TapBeat>,
    policy: MotionPolicy,
    section: String,
    item: LocationItem
) {
    // Set before the select action runs so that sharedFor already resolves to the tapped section
    // when the detail opens.
    sharedOrigin.value = "$section:${item.key}"
    val beat = beatFor(beats, section, item)
    // Runs in the scope, so the tap animation does not delay the selection below.
    scope.launch { beat.play(policy) }
    actions.onSelectLocation(item)
}
