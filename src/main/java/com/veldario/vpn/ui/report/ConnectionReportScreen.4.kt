package com.veldario.vpn.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.model.LiveStats

// A colored dot followed by a label and, when present, a value.
@Composable private fun Legend(ink: Color, label: String, value: String?,
) = Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
    Box(Modifier.size(HxSize.dot).background(ink, HxShapes.pill))
    Text(label, style = Hx.type.caption, color = Hx.colors.textMuted)
    // With a null value only the dot and label appear, with no placeholder.
    if (value != null) Text(value, style = Hx.type.label, color = Hx.colors.textStrong)
}

/**
 * Session time can be null when neither connectedAtMillis nor live stats give a start time; that
 * null is passed on as is.
 */
@Composable private fun SessionSection(live: LiveStats?, connectedAtMillis: Long?, now: State<Long>,
                                       modifier: Modifier) {
    val lang = currentLanguage()
    val colors = Hx.colors
    // Falls back to the live stats' connection time when none is given.
    val started = connectedAtMillis ?: live?.connectedAtMillis
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HxSectionHeader(text(ReportCopy.session))
        // The State itself is passed and never read here, so each change to the clock recomposes
        // only the code that reads it, not this whole section.
        HxRowGroup(testTag = "report_session") { sessionSectionContent(started, live, lang, now, colors) }
    }
}
