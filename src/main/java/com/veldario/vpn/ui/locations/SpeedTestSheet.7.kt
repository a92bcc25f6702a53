package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone

/**
 * The trailing result for one country: the measured download speed, if any,
 * over its ping line.
 */
@Composable
private fun ResultCell(country: SpeedTestCountry) {
  val colors = Hx.colors
  val lang = currentLanguage
  val latency = country.latencyMs
  val grade = LatencyGrade.of(latency)
  Column(horizontalAlignment = Alignment.End) {
    // A zero or negative reading counts as no speed, so the ping line is then shown in the strong
    // style.
    val speed = country.downloadKbps?.takeIf { it > 0 }
    // Kilobits per second become bytes per second here: 8,000 kbps times 1,000 over 8 gives
    // 1,000,000. The Long literal keeps the product out of Int range limits.
    speed?.let { kbps ->
      Text(
        HxFormat.speed(kbps * 1_000L / 8, lang),
        color = colors.textStrong,
        style = Hx.type.numeric,
      )
    }
    // The ping line is left out only when a speed is shown and no latency
    // was measured; when it stands alone it takes the strong numeric style.
    if (latency != null || speed == null) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        HxStatusDot(if (latency != null) grade.tone else HxTone.Idle)
        // Without a measured latency the line reads as reachable, beside an idle dot instead of a
        // graded one.
        Text(
          latency?.let { HxFormat.latency(it, lang) } ?: text(LocationsCopy.rowReachable),
          color =
            if (speed == null) {
              colors.textStrong
            } else {
              colors.textMuted
            },
          style =
            if (speed == null) {
              Hx.type.numeric
            } else {
              Hx.type.caption
            },
        )
      }
    }
  }
}
