package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

@Composable
private fun DoneStage(progress: SpeedTestUi.Done, state: SpeedTestSheetState) {
    val c = Hx.colors
    val reachable = state.countries.count { it.state == SpeedRowState.Done }

    // With an empty list neither branch runs, so no header is shown at all.
    if (reachable == 0 && state.countries.isNotEmpty()) {
        // No location responded: show a message instead of a list of failures.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = HxSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        ) {
            // The title below carries the meaning, so the icon has no description of its own.
            Icon(
                HxIcons.Error, contentDescription = null, tint = c.alert,
                modifier = Modifier.size(HxSize.iconLarge),
            )
            Text(LocationsCopy.noneReachableTitle.text(), style = Hx.type.titleLarge, color = c.textStrong, textAlign = TextAlign.Center)
            Text(LocationsCopy.noneReachableSub.text(), style = Hx.type.body, color = c.textMuted, textAlign = TextAlign.Center)
        }
    } else if (state.countries.isNotEmpty()) {
        // The polite live region makes screen readers announce this summary when it appears or
        // changes, without interrupting current speech. For example, 3 of 5 rows in Done gives
        // reachable 3 and total 5.
        Text(
            LocationsCopy.doneSummary.with("reachable" to reachable, "total" to state.countries.size).text(),
            style = Hx.type.bodyStrong,
            color = c.text,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }

    // The timeout note is independent of the branches above and can appear with either header.
    if (progress.timedOut) {
        Text(LocationsCopy.timedOut.text(), style = Hx.type.bodySmall, color = c.caution)
    }

    // A null fastest key marks no row. The winner label follows the test mode: lowest ping when it
    // is a ping test, fastest otherwise.
    CountryList(countries = state.countries, fastestKey = state.fastest?.key, winner = if (progress.ping) LocationsCopy.lowestPing else LocationsCopy.fastest)
}

@Composable
private fun CountryList(
    countries: List<SpeedTestCountry>,
    fastestKey: String?,
    winner: Copy = LocationsCopy.fastest,
) {
    // An empty list renders nothing, not even an empty group.
    if (countries.isEmpty()) return
    HxRowGroup(testTag = "speed_test_results") { countries.forEach { country -> CountryRow(country, isFastest = country.key == fastestKey, winner = winner) } }
}
