package com.veldario.vpn.ui.report

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.model.RouteLane

@Composable
private fun ColumnScope.RouteSectionContent(location: LocationSummary, colors: HxColors) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.md)) {
    HxFlag(code = location.countryCode, size = HxSize.leadingTile)
    // Weight 1f gives the name column the leftover width, keeping the tag at the row's end.
    Column(Modifier.weight(1f)) {
      Text(text(location.countryName), color = colors.textStrong, style = Hx.type.title)
      Text(text(location.lane.label), color = colors.textMuted, style = Hx.type.bodySmall)
    }
    // The VIP icon and accent use the same lane test, so they always appear together.
    HxTag(
      text = text(if (location.automatic) ReportDetailsCopy.routeAutomatic else ReportDetailsCopy.routeManual),
      leadingIcon = if (location.lane == RouteLane.Vip) HxIcons.routeVip else null,
      accent = location.lane == RouteLane.Vip,
    )
  }
}

/**
 * The transform depends only on the motion policy, not on the exit values being swapped.
 */
private fun AnimatedContentTransitionScope<ExitProof?>.exitTransform(policy: MotionPolicy): ContentTransform =
  VeldarioMotion.statusSwap(policy)

// Animate only when the exit switches between checking and verified.
private fun exitKey(exit: ExitProof?) = exit != null

private fun SemanticsPropertyReceiver.exitDescription(exit: ExitProof, lang: AppLanguage) {
  contentDescription = ReportDetailsCopy.exitIp.with("ip" to HxFormat.ltr(exit.maskedIp)).resolve(lang)
}

/**
 * now is passed as State rather than Long, so each tick is read inside VerifiedExitCard instead of
 * recomposing this content.
 */
@Composable
private fun AnimatedContentScope.ExitContent(now: State<Long>, exit: ExitProof?) {
  // A null exit means the exit is still being checked. Any non-null exit shows the verified card.
  if (exit != null) VerifiedExitCard(exit, now) else CheckingExitCard()
}
