package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxLinearProgress
import com.veldario.vpn.ui.design.HxSpace

// Progress section of the speed test sheet, followed by the list of countries being tested.
@Composable
private fun RunningStage(progress: SpeedTestUi.Running, state: SpeedTestSheetState) {
    val colors = Hx.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("speed_test_progress")
                .semantics { runningStageSemantics() },
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the title all leftover width, which keeps the progress text pinned
            // to the row's end.
            Text(
                runningTitle(progress).text(),
                modifier = Modifier.weight(1f),
                color = colors.textStrong,
                style = Hx.type.title,
            )
            Text(
                speedTestProgressText(progress),
                color = colors.accentText,
                style = Hx.type.numeric,
            )
        }
        // Reuses the visible title, so screen readers announce the same stage the bar shows.
        HxLinearProgress(
            progress = progress.fraction,
            contentDescription = runningTitle(progress).text(),
        )
    }
    // No fastest key is passed, so no country is marked fastest while the test runs. The list is
    // placed after the progress column, not inside it.
    CountryList(countries = state.countries, fastestKey = null)
}

private fun SemanticsPropertyReceiver.runningStageSemantics() {
    role = Role.Button
}
