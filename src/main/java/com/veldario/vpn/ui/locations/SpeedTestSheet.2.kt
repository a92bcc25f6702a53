package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace

// Lays out the ping and real speed test buttons, plus the optional explanatory notes below them.
@Composable
private fun TestChoices(state: SpeedTestSheetState, actions: SpeedTestSheetActions, style: HxButtonStyle, notes: Boolean) {
    // One rule gates both tests: they stay disabled when routeCount is zero, even if the state
    // allows them.
    val enabled = state.allowed && state.routeCount > 0
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
        // IntrinsicSize.Min lets fillMaxHeight on both buttons stretch them to the taller one, so
        // if one label wraps to two lines both buttons stay the same height.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.Top) {
            HxButton(LocationsCopy.pingTest.text(), actions.onPingTest, modifier = Modifier.weight(1f).fillMaxHeight(), style = style, size = HxButtonSize.Medium, icon = HxIcons.timer, enabled = enabled, testTag = "speed_test_ping")
            HxButton(LocationsCopy.realSpeedTest.text(), actions.onSpeedTest, modifier = Modifier.weight(1f).fillMaxHeight(), style = style, size = HxButtonSize.Medium, icon = HxIcons.speed, enabled = enabled, testTag = "speed_test_speed")
        }
        if (notes) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.Top) {
                // The note order must match the button order above. The same spacing and
                // weight(1f) keep each note centred under its own button.
                listOf(LocationsCopy.pingTestNote, LocationsCopy.realSpeedTestNote).forEach {
                    Text(it.text(), modifier = Modifier.weight(1f), color = Hx.colors.textMuted, textAlign = TextAlign.Center, style = Hx.type.caption)
                }
            }
        }
    }
}
