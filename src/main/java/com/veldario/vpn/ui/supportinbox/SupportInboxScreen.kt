/*
 * Renders the support inbox from prepared InboxRow values, as either an empty state or a grouped
 * list of conversations followed by a report button. Rows are drawn in the order given; this
 * screen does no sorting or filtering. Taps go back through SupportInboxActions: a row calls
 * onOpen with its id, and both the empty-state action and the button under the list call onReport.
 * Only one of those two report controls is composed at a time.
 */
package com.veldario.vpn.ui.supportinbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBadgeDot
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.messages
import com.veldario.vpn.ui.settings.RowDivider

/**
 * The support inbox: the conversations that reports opened, newest first, each opening its
 * thread. With none yet, an empty state offers to report a problem.
 */
@Composable
fun SupportInboxScreen(
    rows: List<InboxRow>,
    actions: SupportInboxActions,
    modifier: Modifier = Modifier,
) {
    HxScreen(
        title = text(SupportInboxCopy.title),
        testTag = "screen_support_inbox",
        modifier = modifier,
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
    ) {
        // With no rows, the empty state is the whole content; the early return skips the list and
        // the lower report button, so the shared report tag appears only once.
        if (rows.isEmpty()) {
            HxEmptyState(
                title = text(SupportInboxCopy.emptyTitle),
                message = text(SupportInboxCopy.emptySub),
                icon = HxIcons.messages,
                primary = HxStateAction(text(SupportInboxCopy.emptyAction), actions.onReport, "support_inbox_report", HxIcons.bug),
                testTag = SupportInboxTags.Empty,
            )
            return@HxScreen
        }
        HxRowGroup(testTag = SupportInboxTags.List) {
            // Dividers go between rows only, so none comes before the first row.
            rows.forEachIndexed { index, row ->
                if (index > 0) RowDivider()
                InboxRowItem(row) { actions.onOpen(row.id) }
            }
        }
        HxButton(
            text = text(SupportInboxCopy.emptyAction),
            onClick = actions.onReport,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md),
            style = HxButtonStyle.Tonal,
            leadingIcon = HxIcons.bug,
            testTag = "support_inbox_report",
        )
    }
}

/**
 * One inbox row: an icon with an optional unread dot, a title line with the status tag, an
 * optional snippet and age, and a chevron. The whole row is a single clickable button.
 */
@Composable
private fun InboxRowItem(row: InboxRow, onOpen: () -> Unit) {
    val c = Hx.colors
    val lang = currentLanguage
    // Clip comes before clickable, so the press feedback follows the control shape; padding comes
    // after, so the touch area includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HxShapes.control)
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag(SupportInboxTags.row(row.id))
            .padding(horizontal = HxSpace.md, vertical = HxSpace.md),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.Top,
    ) {
        // An unread conversation carries a dot on its icon.
        Box(contentAlignment = Alignment.TopStart) {
            HxIconWell(HxIcons.messages)
            if (row.unread) {
                HxBadgeDot(Modifier.align(Alignment.TopEnd).testTag(SupportInboxTags.unread(row.id)))
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A weight with fill set to false lets the title shrink and ellipsize to leave
                // room for the status tag, without stretching when it is short.
                Text(
                    text = text(row.title),
                    style = Hx.type.title,
                    color = c.textStrong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                HxTag(text = text(row.status.label), tone = row.status.tone)
            }
            row.snippet?.let {
                Text(text = it, style = Hx.type.bodySmall, color = c.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Age is nullable here, and when it is null no time line is drawn.
            row.ageMillis?.let {
                Text(text = HxFormat.relative(it, lang), style = Hx.type.caption, color = c.textMuted)
            }
        }
        // The chevron is decorative, so it has no content description; the row itself carries the
        // button role.
        Icon(
            imageVector = HxIcons.chevron,
            contentDescription = null,
            modifier = Modifier.align(Alignment.CenterVertically).size(HxSize.icon),
            tint = c.textFaint,
        )
    }
}
