package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.currentTimeZone
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxTone

@Composable
private fun PlanSection(plan: PlanUsage, modifier: Modifier) {
    val lang = currentLanguage
    val zone = currentTimeZone
    val colors = Hx.colors
    val used = HxFormat.dataSize(plan.usedBytes, lang)
    Column(modifier) {
        HxSectionHeader(text(ReportDetailsCopy.plan))
        HxCard(Modifier.fillMaxWidth(), tag = "details_plan") {
            planSectionCardContent(colors, plan, lang, used, zone, this)
        }
    }
}

// Alert when out of data, caution from 85% usage, otherwise verified.
private fun PlanUsage.dataTone(): HxTone =
    if (outOfData) {
        // outOfData is checked first, so it wins even when usedFraction is null or below 0.85.
        HxTone.Alert
    } else if ((usedFraction ?: 0f) >= 0.85f) {
        // A null usedFraction counts as 0, so unknown usage never shows Caution. The check is
        // inclusive, so exactly 0.85 is already Caution.
        HxTone.Caution
    } else {
        HxTone.Verified
    }

@Composable
private fun RouteChecksSection(checks: List<RouteCheckEntry>, now: State<Long>, modifier: Modifier) {
    Column(modifier) {
        HxSectionHeader(text(ReportDetailsCopy.checks))
        // An empty list gets its own card with a separate tag instead of an empty row group.
        if (checks.isEmpty()) {
            HxCard(Modifier.fillMaxWidth(), tag = "details_checks_empty") {
                emptyChecksContent()
            }
        } else {
            HxRowGroup(tag = "details_checks") {
                routeChecksRowContent(checks, now, this)
            }
        }
    }
}
