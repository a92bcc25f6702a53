package com.veldario.vpn.desktop.ui.pages

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.bugreport.BugReportCopy
import com.veldario.vpn.ui.connect.BannerSlot
import com.veldario.vpn.ui.connect.ConnectActions
import com.veldario.vpn.ui.connect.ConnectBanner
import com.veldario.vpn.ui.connect.MainAction
import com.veldario.vpn.ui.connection.CopyAction
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy

/**
 * Map a [MainAction] to the matching connect callback.
 */
private fun onMainAction(actions: ConnectPageActions, a: MainAction) {
    // Failure actions go to onFailureAction rather than onAction, so the connect callbacks can
    // tell a failure's action from a normal tap.
    when (a) {
        is MainAction.Tap -> actions.connect.onAction(a.action)
        is MainAction.Failure -> actions.connect.onFailureAction(a.action)
    }
}

/**
 * The calm secondary action button. Renders only when there is a secondary action.
 * Ghost + Small so it never competes with the main action; placed [HxSpace.xs]
 * below the content above it.
 */
@Composable
private fun AnimatedVisibilityScope.QuietActionButton(
    second: CopyAction?,
    actions: ConnectActions,
) {
    // With no secondary action nothing is emitted, not even the xs top padding, so the content
    // below moves up.
    if (second != null) {
        // Keyed on both actions and second, so the click lambda is rebuilt only when either
        // changes; dropping a key would let a tap fire an outdated second.action.
        HxButton(
            text = text(second.label),
            onClick = remember(actions, second) { { actions.onAction(second.action) } },
            modifier = Modifier.padding(top = HxSpace.xs),
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            testTag = "connect_action_secondary",
        )
    }
}

/**
 * A "Report a problem" ghost link with a bug icon; tapping it calls [onReportProblem].
 */
@Composable
private fun AnimatedVisibilityScope.ReportProblemButton(onReportProblem: () -> Unit) {
    HxButton(
        text = text(BugReportCopy.entryFromError),
        onClick = onReportProblem,
        modifier = Modifier.padding(top = HxSpace.sm),
        style = HxButtonStyle.Ghost,
        size = HxButtonSize.Small,
        leadingIcon = HxIcons.bug,
        testTag = "connect_report_problem",
    )
}

/**
 * The transition for the side panel's banner swap. [VeldarioMotion.statusSwap]
 * returns the [ContentTransform] resolved for the given motion policy.
 */
private fun AnimatedContentTransitionScope<*>.statusSwapTransform(
    policy: MotionPolicy
): ContentTransform = VeldarioMotion.statusSwap(policy)

/**
 * The animation content key for the side panel: the banner's key, or null when there
 * is no banner.
 */
private fun bannerContentKey(banner: ConnectBanner?): Any? = banner?.key

/**
 * Renders the banner for the current key, or an empty full-width box when there is none.
 */
@Composable
private fun AnimatedContentScope.BannerContent(
    actions: ConnectPageActions,
    banner: ConnectBanner?,
) {
    // The empty box gives the no-banner state real content, so a banner that leaves still runs the
    // swap transition; fillMaxWidth keeps the panel from collapsing to zero width meanwhile.
    if (banner != null) BannerSlot(banner, actions.connect) else Box(Modifier.fillMaxWidth())
}
