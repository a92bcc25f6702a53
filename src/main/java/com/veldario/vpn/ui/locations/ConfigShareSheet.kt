/*
 * Shows a bottom sheet that lets the user open a subscription's VPN config in another app, share
 * it or copy it. ConfigShareSheetHost looks the subscription up through the view model, builds a
 * ConfigShareUiState from it and binds each action to exportRouteConfig with one ConfigExport
 * mode. ConfigShareSheet wraps ConfigShareContent in HxBottomSheet. exportRouteConfig runs inside
 * the view model's launch, picks a profile and hands it to the helper for that mode.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.LocalHxSheetClose
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.copyConfig
import com.veldario.vpn.ui.shell.openConfigExternally
import com.veldario.vpn.ui.shell.shareConfig
import com.veldario.vpn.ui.shell.subscription

/**
 * Bottom sheet offering to open, share or copy a location's config.
 */

@Composable
internal fun ConfigShareSheet(
    state: ConfigShareUiState,
    actions: ConfigShareActions,
) {
    HxBottomSheet(
        onDismiss = actions.onDismiss,
        title = ConfigShareCopy.title.text(),
        testTag = ConfigShareTags.Sheet,
    ) {
        ConfigShareContent(state = state, actions = actions)
    }
}

@Composable
internal fun ConfigShareContent(
    state: ConfigShareUiState,
    actions: ConfigShareActions,
) {
    val colors = Hx.colors
    // Read once at composition so that each row's click lambda can pass its own action to it.
    val close = LocalHxSheetClose.current

    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HxFlag(countryCode = state.location.countryCode, size = HxSize.flag)
        // Fills the "country" and "lane" placeholders from the location summary, so one copy
        // string covers every server.
        Text(
            text = ConfigShareCopy.server.with("country" to state.location.countryName, "lane" to state.location.lane.label).text(),
            color = colors.text,
            style = Hx.type.bodyStrong,
        )
    }

    // The same ConfigShareCopy.apps arguments also fill the open-elsewhere subtitle below, so both
    // texts name the same apps.
    Text(
        text = ConfigShareCopy.why.with(*ConfigShareCopy.apps).text(),
        color = colors.textMuted,
        style = Hx.type.body,
    )

    HxRowGroup {
        // Each action closes the sheet first, then runs.
        HxListRow(
            title = ConfigShareCopy.openElsewhere.text(),
            subtitle = ConfigShareCopy.openElsewhereSub.with(*ConfigShareCopy.apps).text(),
            leadingIcon = HxIcons.openExternal,
            onClick = { close(actions.onOpenElsewhere) },
            testTag = "config_share_open",
        )
        // The inset is md spacing, the leading tile width and md spacing again. The second divider
        // uses the same value, so both lines start at the same x position.
        HxDivider(startInset = HxSpace.md + HxSize.leadingTile + HxSpace.md)
        HxListRow(
            title = ConfigShareCopy.share.text(),
            leadingIcon = HxIcons.share,
            onClick = { close(actions.onShare) },
            testTag = "config_share_share",
        )
        HxDivider(startInset = HxSpace.md + HxSize.leadingTile + HxSpace.md)
        HxListRow(
            title = ConfigShareCopy.copy.text(),
            leadingIcon = HxIcons.copy,
            onClick = { close(actions.onCopy) },
            testTag = "config_share_copy",
        )
    }

    // Note that the config is personal.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null because the caption text beside the icon already states the
        // message.
        Icon(
            imageVector = HxIcons.lock,
            contentDescription = null,
            modifier = Modifier.size(HxSize.iconSmall),
            tint = colors.caution,
        )
        Text(
            text = ConfigShareCopy.personal.text(),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
    }
}

@Composable
internal fun ConfigShareSheetHost(
    subscriptionId: String?,
    vm: VeldarioAppViewModel,
    onDismiss: () -> Unit,
) {
    // A null id means no sheet is requested, so nothing is composed.
    if (subscriptionId == null) return
    val subscription = vm.subscription(subscriptionId)
    // The id can point to a subscription the view model no longer has. onDismiss is then called
    // from an effect after composition rather than during it. Keying the effect on the id makes it
    // run once per missing id.
    if (subscription == null) {
        LaunchedEffect(subscriptionId) { onDismiss() }
        return
    }
    val state = ConfigShareUiState(
        location = LocationSummary.from(subscription, automatic = !vm.serversManualMode),
    )
    ConfigShareSheet(
        state = state,
        actions = ConfigShareActions(
            onOpenElsewhere = { vm.exportRouteConfig(subscription, ConfigExport.OpenElsewhere) },
            onShare = { vm.exportRouteConfig(subscription, ConfigExport.Share) },
            onCopy = { vm.exportRouteConfig(subscription, ConfigExport.Copy) },
            onDismiss = onDismiss,
        ),
    )
}

/** Reuses the selected profile when it belongs to this subscription,
 *  otherwise loads it from the repository (null on failure). */
fun VeldarioAppViewModel.exportRouteConfig(
    subscription: Subscription,
    how: ConfigExport,
) {
    launch {
        // The cached profile is used only when its subscriptionId matches this subscription.
        // Otherwise it is fetched, and runCatching turns any thrown exception into null. The
        // helpers below may therefore receive a null profile.
        val profile = selectedProfile
            ?.takeIf { it.subscriptionId == subscription.id }
            ?: runCatching { repository.vpnProfile(subscription.id) }.getOrNull()
        // Exactly one of the three exports runs, chosen by the mode that the sheet's row passed
        // in.
        when (how) {
            ConfigExport.OpenElsewhere -> openConfigExternally(profile)
            ConfigExport.Share -> shareConfig(profile)
            ConfigExport.Copy -> copyConfig(profile)
        }
    }
}
