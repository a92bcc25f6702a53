package com.veldario.vpn.ui.help

import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.WindowCapture
import com.veldario.vpn.ui.bugreport.buildReportBody
import com.veldario.vpn.ui.screens.BugReportActions
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import java.io.ByteArrayInputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun VeldarioAppViewModel.sendReport(
    context: Context,
    draft: HelpDraft,
): HelpSendState {
    val attach = draft.attachDetails
    // A contact that fails validation or is blank adds no "Contact:" line.
    val contact = BugReportActions.validatedContactHandle(draft.contact)?.takeIf { it.isNotBlank() }
    val message = listOfNotNull(
        draft.note.trim(),
        contact?.let { "Contact: $it" },
    ).joinToString("\n\n")

    // JPEG-encode the attached screenshot off-thread.
    val shot: ByteArray? = draft.screenshot?.let { ss ->
        withContext(Dispatchers.IO) {
            // Unreadable image bytes yield a null shot, so the report is still sent without a
            // screenshot.
            val img = runCatching { ImageIO.read(ByteArrayInputStream(ss.bytes)) }.getOrNull()
                ?: return@withContext null
            WindowCapture.toJpeg(img, maxBytes = 1_500_000)
        }
    }

    // The category event is emitted and flushed before the body is built, and only when details
    // are attached.
    if (attach) {
        DiagnosticReporter.emit("bug_report", "info", draft.category?.bugCategory?.wire ?: "other", null)
        DiagnosticReporter.flush()
    }

    // If building the body throws, nothing is submitted.
    val body = attemptCatching {
        buildReportBody(
            vm = this@sendReport,
            ctx = context,
            id = UUID.randomUUID().toString(),
            bug = (draft.category ?: HelpCategory.Other).bugCategory,
            message = message,
            attachDetails = attach,
            shot = shot,
        )
    }.getOrElse { return HelpSendState.Failed }

    // A thrown submit becomes Failed; otherwise the transport's own state is returned.
    return attemptCatching { HelpTransport.submitReport(context, body) }.getOrDefault(HelpSendState.Failed)
}

// Maps a help category onto the bug report category.
val HelpCategory.bugCategory: BugCategory
    get() = when (this) {
        HelpCategory.Connection -> BugCategory.CantConnect
        HelpCategory.Speed -> BugCategory.Slow
        HelpCategory.Payment, HelpCategory.Account, HelpCategory.Data -> BugCategory.Account
        HelpCategory.Other -> BugCategory.Other
    }
