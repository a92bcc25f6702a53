package com.veldario.vpn.ui.bugreport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.messages
import com.veldario.vpn.ui.supportinbox.SupportInboxCopy

/**
 * Card shown once a report is sent. Its layout depends on two nullable fields that vary
 * independently: threadId controls the subtitle, the open-conversation button and how strong the
 * bot button looks; ticketRef controls the reference block and the copy button.
 */
@Composable
private fun ColumnScope.SentCardContent(
    colors: HxColors,
    sent: BugSendState.Sent,
    actions: BugReportActions,
    refCopied: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HxIconWell(icon = HxIcons.checkCircle, color = colors.verified, background = colors.verifiedSoft)
        Text(
            text = BugReportCopy.sentTitle.text(),
            style = Hx.type.titleLarge,
            color = colors.textStrong,
            textAlign = TextAlign.Center,
        )
        // Если у отчёта есть thread в чате поддержки — своя подпись и кнопка
        // «открыть переписку». Иначе — прежняя подпись про бот.
        val saved = sent.threadId != null
        Text(
            text = if (saved) SupportInboxCopy.sentSubInApp(AppBrand.current).text()
            else BugReportCopy.sentSub.text(),
            style = Hx.type.body,
            color = colors.textMuted,
            textAlign = TextAlign.Center,
        )
        // The reference block does not depend on threadId; a report can have a reference without a
        // thread, or a thread without a reference.
        sent.ticketRef?.let { ref ->
            Column(
                modifier = Modifier
                    .padding(top = HxSpace.xs)
                    .background(colors.surface2, HxShapes.control)
                    .padding(horizontal = HxSpace.xl, vertical = HxSpace.sm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = BugReportCopy.sentRef.text(),
                    style = Hx.type.caption,
                    color = colors.textMuted,
                )
                // The bug_ref test tag lets UI tests read the shown reference.
                Text(
                    text = HxFormat.ltr(ref),
                    style = Hx.type.titleLarge,
                    color = colors.textStrong,
                    modifier = Modifier.testTag("bug_ref"),
                )
            }
        }
        if (saved) {
            HxButton(
                text = SupportInboxCopy.openConversation.text(),
                onClick = actions.onOpenThread,
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.messages,
                modifier = Modifier.fillMaxWidth().padding(top = HxSpace.sm),
                testTag = "bug_report_open_thread",
            )
        }
        // When saved, the open-conversation button above already has top padding, so this one gets
        // none to keep the gap from doubling. Without a thread it becomes the only primary action
        // and takes the top padding itself.
        HxButton(
            text = BugReportCopy.openBot.text(),
            onClick = actions.onOpenBot,
            // Основная — в Telegram; когда есть чат поддержки — бот мягче.
            style = if (saved) HxButtonStyle.Ghost else HxButtonStyle.Primary,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.telegram,
            modifier = Modifier.fillMaxWidth().padding(top = if (saved) HxSpace.none else HxSpace.sm),
            testTag = "bug_open_bot",
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            // The copy button appears only when a reference exists, so this row may hold just the
            // "another" button.
            if (sent.ticketRef != null) {
                // Label and icon switch on refCopied alone; this card never sets it back, so the
                // caller decides when the copied state ends.
                HxButton(
                    text = if (refCopied) BugReportCopy.refCopied.text() else BugReportCopy.copyRef.text(),
                    onClick = actions.onCopyRef,
                    style = HxButtonStyle.Tonal,
                    size = HxButtonSize.Medium,
                    leadingIcon = if (refCopied) HxIcons.check else HxIcons.copy,
                    testTag = "bug_copy_ref",
                )
            }
            HxButton(
                text = BugReportCopy.another.text(),
                onClick = actions.onAnother,
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Medium,
                testTag = "bug_another",
            )
        }
    }
}
