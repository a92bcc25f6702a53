package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxDates
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxLinearProgress
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import java.time.ZoneId

// Content of the plan usage card and of the route checks row group, written as functions.

/** Card body of the plan section: data usage, then time left on the plan. */
@Composable
private fun ColumnScope.PlanSectionContent(
    colors: HxColors,
    plan: PlanUsage,
    lang: AppLanguage,
    used: String,
    zone: ZoneId,
) {
    Text(text(ReportDetailsCopy.dataUsed), color = colors.textMuted, style = Hx.type.caption)
    // These are copied to locals so the null check below smart-casts them to non-null.
    val limit = plan.limitBytes
    val fraction = plan.usedFraction
    // The bar and percentage need both a limit and a used fraction; if either is null the plan is
    // shown as unlimited, with only the amount used so far.
    if (limit != null && fraction != null) {
        val limitText = HxFormat.dataSize(limit, lang)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text(ReportDetailsCopy.usedOf.with("used" to used, "limit" to limitText)),
                modifier = Modifier.weight(1f),
                color = colors.textStrong,
                style = Hx.type.title,
            )
            // Unlike the bar, the percentage keeps the verified tone.
            Text(
                HxFormat.percent(fraction, lang),
                color = colors.tone(dataTone(plan)),
                style = Hx.type.label,
            )
        }
        // The bar never shows the verified tone; a healthy plan uses the working tone.
        val barTone = if (dataTone(plan) == HxTone.Verified) HxTone.Working else dataTone(plan)
        HxLinearProgress(
            fraction,
            Modifier.padding(vertical = HxSpace.sm).testTag("details_plan_bar"),
            barTone,
            contentDescription = text(
                ReportDetailsCopy.usageDescription.with("used" to used, "limit" to limitText)
            ),
        )
        Text(
            text(
                if (plan.outOfData) {
                    ReportDetailsCopy.noDataLeft
                } else {
                    // A null leftBytes formats as zero left.
                    ReportDetailsCopy.dataLeft.with("left" to HxFormat.dataSize(plan.leftBytes ?: 0L, lang))
                }
            ),
            color = if (plan.outOfData) colors.alert else colors.textMuted,
            style = Hx.type.bodySmall,
        )
    } else {
        Text(
            text(ReportDetailsCopy.dataUnlimited),
            modifier = Modifier.padding(top = HxSpace.xxs),
            color = colors.textStrong,
            style = Hx.type.title,
        )
        Text(
            text(ReportDetailsCopy.usedSoFar.with("used" to used)),
            color = colors.textMuted,
            style = Hx.type.bodySmall,
        )
    }
    HxDivider(Modifier.padding(vertical = HxSpace.md))
    Text(text(ReportDetailsCopy.timeLeft), color = colors.textMuted, style = Hx.type.caption)
    Text(
        text(plan.timeLeft),
        modifier = Modifier.padding(top = HxSpace.xxs),
        color = when {
            // Expired is checked before expiring soon, so an expired plan always gets the alert
            // colour.
            plan.expired -> colors.alert
            plan.expiringSoon -> colors.caution
            else -> colors.textStrong
        },
        style = Hx.type.title,
    )
    val ends = plan.endsAtMillis
    Text(
        when {
            // A missing end date wins over the expired flag, so no date is formatted without one.
            ends == null -> text(ReportDetailsCopy.noEndDate)
            plan.expired -> text(ReportDetailsCopy.endedOn.with("date" to HxDates.date(ends, lang, zone)))
            else -> text(ReportDetailsCopy.validUntil.with("date" to HxDates.date(ends, lang, zone)))
        },
        color = colors.textMuted,
        style = Hx.type.bodySmall,
    )
}

/** Row group body of the route checks section: the first six checks, divided by indented lines. */
@Composable
private fun ColumnScope.RouteChecksContent(checks: List<RouteCheckEntry>, now: State<Long>) {
    // At most six checks are shown, so row tags run from index 0 to 5.
    checks.take(6).forEachIndexed { index, check ->
        if (index > 0) {
            // Dividers go only between rows, never above the first.
            HxDivider(inset = HxSpace.xxxl)
        }
        // Reading now.value here subscribes this group to the clock, so every row recomposes when
        // it changes.
        RouteCheckRow(check, now.value, ReportDetailsTags.check(index))
    }
}
