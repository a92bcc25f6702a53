package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.ui.connect.ProblemCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone

// Body of the problem card: a status row with the title, the explanatory text,
// and the send and later buttons.
@Composable
private fun ColumnScope.ProblemCardContent(
    problem: ProblemSignals.Active,
    colors: HxColors,
    actions: ConnectPageActions,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
        HxStatusDot(HxTone.Caution)
        Text(ProblemCopy.problemTitle.text(), style = Hx.type.title, color = colors.textStrong)
    }
    Spacer(Modifier.height(HxSpace.xs))
    // The body text varies with problem.kind; the title is the same for every problem.
    Text(ProblemCopy.body(problem.kind).text(), style = Hx.type.bodySmall, color = colors.textMuted)
    Spacer(Modifier.height(HxSpace.md))
    // The send button's weight 1f lets it fill the width left after the later button, which keeps
    // its content size.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
        // Remembered on actions and problem, so recompositions reuse one lambda, while a new
        // problem gets a lambda that reports it rather than the old one.
        HxButton(
            text = ProblemCopy.send.text(),
            onClick = remember(actions, problem) { { actions.onProblemReport(problem) } },
            modifier = Modifier.weight(1f).testTag("desktop_connect_problem_send"),
            style = HxButtonStyle.Primary,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.bug,
        )
        HxButton(
            text = ProblemCopy.later.text(),
            onClick = actions.onProblemDismiss,
            modifier = Modifier.testTag("desktop_connect_problem_later"),
            style = HxButtonStyle.Outline,
            size = HxButtonSize.Small,
        )
    }
}
