/*
 * Renders the app update offer in two forms: an optional bottom sheet and a mandatory full-screen
 * gate. Both share one private body that shows versions, release notes, download progress and the
 * action buttons. Both read the same UpdateSheetState and report every tap through
 * UpdateSheetActions, so the caller decides everything about downloading, connecting and skipping.
 * The gate keeps one piece of local state, whether the skip confirmation is open, and calls onSkip
 * only after the user confirms. The sheet's title and body switch on state.available, so the same
 * sheet also serves as an up-to-date notice.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxConfirmDialog
import com.veldario.vpn.ui.design.HxLinearProgress
import com.veldario.vpn.ui.design.HxTone

/** The optional update as a sheet: versions, what's new, download/install, the fallbacks and Later. */
@Composable
internal fun UpdateSheet(state: UpdateSheetState, actions: UpdateSheetActions) = HxBottomSheet(
    onDismiss = actions.onDismiss,
    title = text(if (state.available) OnboardingCopy.updateNewVersion else OnboardingCopy.upToDate),
    testTag = "sheet_update",
) {
    // When no update is available, the body and its download button are left out entirely, and
    // only the up-to-date sentence and Later remain.
    if (state.available) UpdateBody(state, actions) else Text(text(OnboardingCopy.upToDateSentence), color = Hx.colors.textMuted)
    // Later is shown in both cases and calls the same onDismiss that dismissing the sheet does.
    HxButton(
        text = text(OnboardingCopy.later),
        onClick = actions.onDismiss,
        modifier = Modifier.fillMaxWidth(),
        style = HxButtonStyle.Ghost,
        testTag = UpdateSheetTags.Later,
    )
}

/** The mandatory update gate: the same body under the lock sentence, with the skip the verdict offers. */
@Composable
internal fun UpdateGateScreen(state: UpdateSheetState, actions: UpdateSheetActions) {
    // Held with remember, so it resets if the gate leaves composition; both confirming and
    // dismissing the dialog clear it.
    var skipAsked by remember { mutableStateOf(false) }
    GateScaffold(testTag = "screen_update_required") {
        Text(text(OnboardingCopy.updateRequiredTitle), style = Hx.type.headline, color = Hx.colors.textStrong)
        // A null count falls back to the lock sentence without a number; otherwise the count is
        // formatted for the current language and inserted as "count".
        val behind = state.versionsBehind
        Text(
            text = if (behind != null) text(OnboardingCopy.updateLockSentence.with("count" to HxFormat.number(behind.toLong(), currentLanguage))) else text(OnboardingCopy.updateLockSentenceUnknown),
            color = Hx.colors.textMuted,
            modifier = Modifier.testTag(UpdateSheetTags.Sentence),
        )
        UpdateBody(state, actions)
        // The skip link only opens the confirmation dialog; onSkip runs only from that dialog's
        // confirm button.
        if (state.skipAllowed) {
            HxButton(text(OnboardingCopy.updateSkipLink), { skipAsked = true }, Modifier.fillMaxWidth(), HxButtonStyle.Ghost, testTag = UpdateSheetTags.Skip)
        }
    }
    // Composed outside the scaffold's column. Its message joins four copy strings with a blank
    // line and then a single line break, and skipDays is formatted as a number for the "days"
    // slot.
    if (skipAsked) {
        HxConfirmDialog(
            title = text(OnboardingCopy.updateSkipTitle),
            message = text(OnboardingCopy.updateSkipBody) + "\n\n" + text(OnboardingCopy.updateSkipAccept) + "\n" +
                text(OnboardingCopy.updateSkipNote.with("days" to HxFormat.number(state.skipDays.toLong(), currentLanguage))),
            confirmLabel = text(OnboardingCopy.updateSkipConfirm),
            dismissLabel = text(OnboardingCopy.updateSkipCancel),
            onConfirm = { skipAsked = false; actions.onSkip() },
            onDismiss = { skipAsked = false },
            confirmStyle = HxButtonStyle.Danger,
            testTag = UpdateSheetTags.SkipDialog,
        )
    }
}

/**
 * Shared by the sheet and the gate; as a ColumnScope extension, it lays its rows into the caller's
 * column.
 */
@Composable
private fun ColumnScope.UpdateBody(state: UpdateSheetState, actions: UpdateSheetActions) {
    val c = Hx.colors
    val lang = currentLanguage
    // Each optional field adds its line only when it is non-null, so a missing current version,
    // latest version or size simply drops that row.
    state.currentVersion?.let {
        Text(text(OnboardingCopy.updateYourVersion.with("version" to HxFormat.ltr(it))), color = c.textMuted, modifier = Modifier.testTag(UpdateSheetTags.YourVersion))
    }
    state.versionLabel?.let {
        Text(text(OnboardingCopy.updateLatestVersion.with("version" to HxFormat.ltr(it))), color = c.textStrong, modifier = Modifier.testTag(UpdateSheetTags.LatestVersion))
    }
    state.sizeBytes?.let { Text(text(OnboardingCopy.updateSize.with("size" to HxFormat.dataSize(it, lang))), color = c.textMuted) }
    Text(text(OnboardingCopy.updateWhatsNew), style = Hx.type.bodyStrong, color = c.textStrong)
    // Free-form notes are used only when there is no release list; null notes and blank notes both
    // become the default copy.
    if (state.releases.isEmpty()) {
        Text(state.notes?.ifBlank { null } ?: text(OnboardingCopy.updateDefaultNotes), color = c.text, modifier = Modifier.testTag(UpdateSheetTags.Notes))
    }
    // Each release becomes one Text: a version heading, then one bullet line per change, joined by
    // newlines; for example, a release with two changes gives three lines.
    state.releases.forEach { release ->
        Text(
            (listOf(text(OnboardingCopy.updateVersion.with("version" to HxFormat.ltr(release.versionLabel)))) + release.changes.map { "• $it" }).joinToString("\n"),
            color = c.text,
            modifier = Modifier.testTag(UpdateSheetTags.Release),
        )
    }
    // Hidden when the count is zero or negative.
    if (state.earlierVersions > 0) {
        Text(text(OnboardingCopy.updateEarlierVersions.with("count" to HxFormat.number(state.earlierVersions.toLong(), lang))), color = c.textMuted, modifier = Modifier.testTag(UpdateSheetTags.Earlier))
    }
    // The same progress value feeds both the bar and the percent text, so the two always agree.
    if (state.downloading) {
        HxLinearProgress(state.progress, Modifier.fillMaxWidth().testTag(UpdateSheetTags.Progress))
        Text(text(OnboardingCopy.updateProgress.with("percent" to HxFormat.percent(state.progress.toDouble(), lang))), color = c.textMuted)
    }
    if (state.ready) Text(text(OnboardingCopy.updateReadyToInstall), color = c.verified)
    if (state.failed) HxBanner(title = text(OnboardingCopy.updateFailed), message = null, tone = HxTone.Alert, announce = true)
    // The first true flag wins, in the order ready, downloading, failed; a state with both ready
    // and failed set therefore shows Install.
    val label = when {
        state.ready -> OnboardingCopy.updateInstall
        state.downloading -> OnboardingCopy.updateDownloading
        state.failed -> OnboardingCopy.updateRetry
        else -> OnboardingCopy.updateDownload
    }
    // While downloading, the button is disabled and shows its loading look, and its label reads as
    // downloading.
    HxButton(
        text = text(label),
        onClick = actions.onUpdate,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.downloading,
        loading = state.downloading,
        testTag = UpdateSheetTags.Action,
    )
    if (state.showFallbacks) {
        // Connect-and-download is offered only when connecting is possible and the tunnel is not
        // already up; the website route appears whenever fallbacks are shown.
        if (state.canConnect && !state.tunnelUp) {
            Text(text(OnboardingCopy.updateConnectAndDownloadHint), color = c.textMuted)
            HxButton(
                text = text(OnboardingCopy.updateConnectAndDownload),
                onClick = actions.onConnect,
                modifier = Modifier.fillMaxWidth(),
                style = HxButtonStyle.Tonal,
                loading = state.connecting,
                testTag = UpdateSheetTags.Connect,
            )
        }
        Text(text(OnboardingCopy.updateWebsiteHint), color = c.textMuted)
        HxButton(
            text = text(OnboardingCopy.updateFromWebsite),
            onClick = actions.onWebsite,
            modifier = Modifier.fillMaxWidth(),
            style = HxButtonStyle.Tonal,
            testTag = UpdateSheetTags.Website,
        )
    }
}
