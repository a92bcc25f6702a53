/*
 * Renders the About screen from an AboutUiState snapshot and routes every tap to a callback on
 * AboutActions, so the caller owns the update, checking and licences state. The only state held
 * locally is shareOpen, which opens and closes the share sheet. Build flags decide which parts
 * appear: AppBrand.current decides the trust rows and the contact group, and ShareApp.downloadUrl
 * decides the share row and its sheet. One entrance clock is shared by the sections, each with its
 * own index, and the hero carries none. The licences sheet is drawn whenever state.showLicences is
 * true, so the caller must clear that flag when the sheet is dismissed.
 */
package com.veldario.vpn.ui.about

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.bugreport.BugReportCopy
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.getCurrentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxLinearProgress
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxWordmark
import com.veldario.vpn.ui.design.hxGlow
import com.veldario.vpn.ui.design.Privacy
import com.veldario.vpn.ui.design.Document
import com.veldario.vpn.ui.design.AccountData
import com.veldario.vpn.ui.design.Code
import com.veldario.vpn.ui.model.UpdateUi
import com.veldario.vpn.ui.settings.RowDivider
import com.veldario.vpn.ui.settings.SettingsSection
import com.veldario.vpn.ui.settings.entrance
import com.veldario.vpn.ui.settings.rememberEntranceClock
import com.veldario.vpn.ui.wing.VeldarioWingMark
import com.veldario.vpn.ui.wing.VeldarioWingState
import com.veldario.vpn.ui.wing.rememberWingReducedMotion

/** Third-party software credited in the licences sheet. */
val OpenSourceLicences: List<OpenSourceLicence> = listOf(
    OpenSourceLicence("Xray-core", "Project X (XTLS)", "Mozilla Public License 2.0"),
    OpenSourceLicence("Wintun", "WireGuard LLC", "Wintun prebuilt binaries licence"),
    OpenSourceLicence("WireGuard for Windows (firewall rules)", "WireGuard LLC", "MIT License"),
    OpenSourceLicence("gVisor", "The gVisor Authors", "Apache License 2.0"),
    OpenSourceLicence("go-winio", "Microsoft", "MIT License"),
    OpenSourceLicence("Go", "The Go Authors", "BSD 3-Clause License"),
    OpenSourceLicence("Compose Multiplatform, Skiko", "JetBrains", "Apache License 2.0"),
    OpenSourceLicence("AndroidX Room, DataStore, Lifecycle", "The Android Open Source Project", "Apache License 2.0"),
    OpenSourceLicence("SQLite", "D. Richard Hipp", "Public domain"),
    OpenSourceLicence("Material Symbols", "Google", "Apache License 2.0"),
    OpenSourceLicence("Kotlin, kotlinx.coroutines, kotlinx.serialization", "JetBrains", "Apache License 2.0"),
    OpenSourceLicence("Ktor", "JetBrains", "Apache License 2.0"),
    OpenSourceLicence("OkHttp, Okio", "Square", "Apache License 2.0"),
    OpenSourceLicence("JNA", "JNA authors", "Apache License 2.0"),
    OpenSourceLicence("ZXing", "ZXing authors", "Apache License 2.0"),
    OpenSourceLicence("OpenJDK (Eclipse Temurin)", "Oracle and contributors", "GPL 2.0 with the Classpath Exception"),
    OpenSourceLicence("v2ray-rules-dat (geoip, geosite)", "Loyalsoldier", "GNU GPL 3.0"),
    OpenSourceLicence("Vazirmatn", "Saber Rastikerdar", "SIL Open Font License 1.1"),
)

/**
 * The About screen: the brand and version, the update status, links to the
 * privacy, terms and data pages where the build has them, the open-source
 * licences, and the contact, share and website rows.
 */
@Composable
internal fun AboutScreen(
    state: AboutUiState,
    actions: AboutActions,
    modifier: Modifier = Modifier,
) {
    // One clock serves the whole screen, and each section passes it a distinct index (1 to 4), so
    // their entrances are keyed to one timeline rather than each starting its own.
    val clock = rememberEntranceClock()
    // Kept with rememberSaveable so an open share sheet survives activity recreation such as
    // rotation. It is set only by the share row and cleared only by the sheet's dismiss, with no
    // callback to the caller.
    var shareOpen by rememberSaveable { mutableStateOf(false) }
    // Everything inside this lambda is the screen's body; the two sheets at the end are emitted
    // after it, outside this content.
    HxScreen(
        title = text(AppCopy.about),
        testTag = "screen_about",
        modifier = modifier,
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
    ) {
        // --- Hero: the wing mark plus the brand. ---
        Hero(state = state)

        // --- Updates: shown only when the state carries update info. ---
        state.update?.let { update ->
            SettingsSection(
                title = text(AboutCopy.updates),
                clock = clock,
                index = 1,
            ) {
                // The update value is already non-null here, while checking and checkedJustNow
                // come from the outer state and only affect the up-to-date branch of the card.
                UpdateCard(
                    update = update,
                    checking = state.checking,
                    checkedJustNow = state.checkedJustNow,
                    actions = actions,
                )
            }
        }

        // --- Trust: privacy, terms and data links for builds with a Veldario
        //     account, plus the third-party notices. Other builds show only
        //     the licences section. ---
        val hasTrustLinks = AppBrand.current.veldarioAccount
        // The section keeps index 2 even when the update section above is absent, so index 1 then
        // goes unused and the ordering still holds.
        SettingsSection(
            title = if (hasTrustLinks) text(AboutCopy.trust) else text(AboutCopy.openSource),
            clock = clock,
            index = 2,
        ) {
            HxRowGroup {
                // Each trust row is followed by a divider, including the last one, so that divider
                // is what separates manage data from the licences row; without trust links the
                // group is the licences row alone with no divider.
                if (hasTrustLinks) {
                    HxListRow(
                        title = text(AboutCopy.privacy),
                        subtitle = text(AboutCopy.privacySub),
                        leadingIcon = HxIcons.Privacy,
                        onClick = actions.onPrivacy,
                        showChevron = true,
                        testTag = "about_privacy",
                    )
                    RowDivider()
                    HxListRow(
                        title = text(AboutCopy.terms),
                        subtitle = text(AboutCopy.termsSub),
                        leadingIcon = HxIcons.Document,
                        onClick = actions.onTerms,
                        showChevron = true,
                        testTag = "about_terms",
                    )
                    RowDivider()
                    HxListRow(
                        title = text(AboutCopy.manageData),
                        subtitle = text(AboutCopy.manageDataSub),
                        leadingIcon = HxIcons.AccountData,
                        onClick = actions.onManageData,
                        showChevron = true,
                        testTag = "about_manage_data",
                    )
                    RowDivider()
                }
                // The licences row is always present. Its tap only calls onLicences, and the sheet
                // itself opens later only if the caller's state comes back with showLicences set.
                HxListRow(
                    title = text(AboutCopy.licences),
                    subtitle = text(AboutCopy.licencesSub),
                    leadingIcon = HxIcons.Code,
                    onClick = actions.onLicences,
                    showChevron = true,
                    testTag = "about_licences",
                )
            }
        }

        // --- Contact & website: shown only where the build has a home label.
        //     The share row appears only where the build has a download link.
        //     The label is LTR content and is isolated. ---
        if (WEBSITE_LABEL != null) {
            // This group has no SettingsSection wrapper or title, so it takes its entrance index
            // directly through the modifier.
            HxRowGroup(modifier = Modifier.entrance(clock, 3)) {
                // The report-a-problem row is shown whenever this group is, and it always comes
                // first.
                HxListRow(
                    title = text(BugReportCopy.title),
                    subtitle = text(BugReportCopy.entrySub),
                    leadingIcon = HxIcons.bug,
                    onClick = actions.onReportProblem,
                    showChevron = true,
                    testTag = "about_report_problem",
                )
                // A null download link hides both this row and the share sheet below, so the flag
                // for the sheet can never be set without a link to share.
                ShareApp.downloadUrl?.let {
                    // The divider sits inside the let block so it appears only with the share row;
                    // otherwise the report row is followed directly by the divider before the
                    // website row.
                    RowDivider()
                    HxListRow(
                        title = text(ShareApp.title),
                        subtitle = text(ShareApp.rowSub),
                        leadingIcon = HxIcons.share,
                        onClick = { shareOpen = true },
                        showChevron = true,
                        testTag = "about_share_app",
                    )
                }
                // This divider is unconditional because the website row always follows either the
                // report row or the share row.
                RowDivider()
                // WEBSITE_LABEL is a private top-level val, so the null check on the enclosing if
                // lets it be used here as a non-null String.
                HxListRow(
                    title = text(AboutCopy.website),
                    subtitle = HxFormat.ltr(WEBSITE_LABEL),
                    leadingIcon = HxIcons.locations,
                    onClick = actions.onWebsite,
                    showChevron = true,
                    testTag = "about_website",
                )
            }
        }

        // --- Closing caption line. ---
        Text(
            text = text(AboutCopy.madeFor),
            color = Hx.colors.textFaint,
            textAlign = TextAlign.Center,
            style = Hx.type.caption,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.md)
                .entrance(clock, 4),
        )
    }

    // Visibility comes only from the caller's state. Dismissing calls onDismissLicences, and if
    // the caller leaves showLicences true the sheet keeps being composed.
    if (state.showLicences) {
        // Emitted outside HxScreen's content lambda, so the sheet is not laid out among the
        // sections.
        LicencesSheet(onDismiss = actions.onDismissLicences)
    }

    // Shown only where the build has a download link to share.
    ShareApp.downloadUrl?.let { url ->
        if (shareOpen) ShareAppSheet(url = url, onDismiss = { shareOpen = false })
    }
}

// ------------------------------------------------------------------------------------------------
// Hero
// ------------------------------------------------------------------------------------------------

/** Alpha of the accent halo behind the hero mark. */
private const val HALO_ALPHA = 0.16f

/** Alpha of the accent glow around the available-update card. */
private const val GLOW_ALPHA = 0.30f

/** The build's home label shown in the website row, or null where the build has none. */
private val WEBSITE_LABEL: String? = AppBrand.current.homeLabel

/** The hero wing's width as a fraction of the splash wing's. */
private const val HERO_SCALE = 0.8f

/**
 * Builds the top block from the wing mark over a radial halo, then the wordmark, the tagline and a
 * tag with the version name and code.
 */
@Composable
private fun Hero(state: AboutUiState) {
    // Captured once so the drawBehind lambda below and the tagline read the same palette.
    val colors = Hx.colors
    // Motion counts as reduced if either the theme's motion setting or the wing's own check
    // reports it, and either one alone is enough to stop the intro.
    val reduceMotion = Hx.motion.reduceMotion || rememberWingReducedMotion()
    // The wing holds the Disconnected state and plays its intro only when
    // state.playIntro is set and motion isn't reduced.
    val animating = state.playIntro && !reduceMotion
    // Children are centred horizontally with a fixed sm gap between each, so adding an item here
    // also adds a gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.sm, bottom = HxSpace.md)
            .testTag("about_hero"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // The wing mark over a soft radial accent halo.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // The halo's centre sits at 55% of the box height, just below the middle. For
                    // a box 200 tall that is y = 110, and the radius of 90% gives 180.
                    val center = Offset(size.width / 2f, size.height * 0.55f)
                    val radius = size.height * 0.90f
                    // The gradient and the circle share one radius, so the colour reaches full
                    // transparency exactly at the circle's edge and no hard rim shows.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                colors.accent.copy(alpha = HALO_ALPHA),
                                Color.Transparent,
                            ),
                            center = center,
                            radius = radius,
                        ),
                        radius = radius,
                        center = center,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The width is splashWing scaled by HERO_SCALE and the state is fixed at Disconnected,
            // so the mark never reflects the live connection here.
            VeldarioWingMark(
                modifier = Modifier.width(HxSize.splashWing * HERO_SCALE),
                state = VeldarioWingState.Disconnected,
                reducedMotion = reduceMotion,
                playIntro = animating,
            )
        }

        // The app's wordmark.
        HxWordmark(text = text(AppCopy.appName))

        // The tagline, then the build's version, isolated as LTR text.
        Text(
            text = text(AboutCopy.tagline),
            color = colors.textMuted,
            textAlign = TextAlign.Center,
            style = Hx.type.body,
            modifier = Modifier.padding(horizontal = HxSpace.xl),
        )
        // The version text is the version name followed by the version code in parentheses. It is
        // wrapped as LTR before being substituted for the "version" key, so the digits keep their
        // order in right-to-left languages.
        HxTag(
            text = text(
                AboutCopy.version.with(
                    "version" to HxFormat.ltr("${state.versionName} (${state.versionCode})"),
                ),
            ),
            modifier = Modifier
                .padding(top = HxSpace.xs)
                .testTag("about_version"),
        )
    }
}

// ------------------------------------------------------------------------------------------------
// Updates
// ------------------------------------------------------------------------------------------------

/**
 * Shows either the available update, with its progress and download or
 * install action, or the up-to-date state with a check-now button.
 */
@Composable
private fun UpdateCard(
    update: UpdateUi,
    checking: Boolean,
    checkedJustNow: Boolean,
    actions: AboutActions,
) {
    // Both values are read here because the transitionSpec and the branches below use them.
    val colors = Hx.colors
    val motion = Hx.motion
    // The language is read once per composition and used only to format the download percentage.
    val lang = getCurrentLanguage()
    // Only update.available drives the content swap. Changes in progress, downloading, failed or
    // ready recompose inside the current branch without replaying the statusSwap transition.
    AnimatedContent(
        targetState = update.available,
        transitionSpec = { VeldarioMotion.statusSwap(motion) },
        label = "aboutUpdate",
        modifier = Modifier
            .fillMaxWidth()
            .testTag("about_update"),
    ) { available ->
        if (available) {
            // The available branch gets the raised level and an accent glow at GLOW_ALPHA shaped
            // like the card, which sets it apart from the plain up-to-date card.
            HxCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .hxGlow(HxShapes.card, colors.accent.copy(alpha = GLOW_ALPHA)),
                level = HxLevel.High,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The icon sits top-aligned beside the text column, so it stays level with the
                    // title when the required tag makes the column taller.
                    HxIconWell(icon = HxIcons.update)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
                    ) {
                        // A null versionLabel is passed as an empty string, so the template still
                        // formats instead of failing.
                        Text(
                            // The version label is isolated as LTR text.
                            text = text(
                                AboutCopy.updateAvailable.with(
                                    "version" to HxFormat.ltr(update.versionLabel.orEmpty()),
                                ),
                            ),
                            color = colors.textStrong,
                            style = Hx.type.title,
                        )
                        Text(
                            text = text(AboutCopy.updateAvailableSub),
                            color = colors.textMuted,
                            style = Hx.type.bodySmall,
                        )
                        // The required tag is added under the subtitle only for mandatory updates.
                        // It does not change which action is offered.
                        if (update.mandatory) {
                            HxTag(
                                text = text(AboutCopy.required),
                                tone = HxTone.Alert,
                                modifier = Modifier.padding(top = HxSpace.xs),
                            )
                        }
                    }
                }
                // Progress replaces the button while the download runs.
                if (update.downloading) {
                    // This column appears only while downloading is true, and in that case the
                    // action button below is left out entirely.
                    Column(
                        modifier = Modifier
                            .padding(top = HxSpace.md),
                        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
                    ) {
                        // The accessibility description uses the downloading template without a
                        // figure, which leaves the number to the live text below so it is not
                        // announced twice.
                        HxLinearProgress(
                            progress = update.progress,
                            contentDescription = text(
                                AboutCopy.downloading.with("percent" to ""),
                            ),
                        )
                        // The progress value is converted to Double and formatted per language by
                        // HxFormat.percent. The polite live region announces each change without
                        // interrupting other speech.
                        Text(
                            // The percentage is formatted for the current language.
                            text = text(
                                AboutCopy.downloading.with(
                                    "percent" to HxFormat.percent(update.progress.toDouble(), lang),
                                ),
                            ),
                            color = colors.textMuted,
                            style = Hx.type.caption,
                            modifier = Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                        )
                    }
                }
                // A failed download shows a note; the button below stays available to retry.
                if (update.failed && !update.downloading) {
                    // Because of the !downloading check, starting a retry hides this note even if
                    // failed is still true, and the progress bar shows instead.
                    Text(
                        text = text(AboutCopy.downloadFailed),
                        color = colors.alert,
                        style = Hx.type.caption,
                        modifier = Modifier.padding(top = HxSpace.sm),
                    )
                }
                // Cases: downloading shows progress only; not downloading with ready shows
                // Install; not downloading and not ready shows Download, with the failure note
                // above it if failed is set. Both labels call the same onUpdate, so the caller
                // tells install from download by its own state.
                if (!update.downloading) {
                    HxButton(
                        text = if (update.ready) text(AboutCopy.install) else text(AboutCopy.download),
                        onClick = actions.onUpdate,
                        leadingIcon = if (update.ready) HxIcons.update else HxIcons.download,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = HxSpace.md),
                        testTag = "about_update_action",
                    )
                }
            }
        } else {
            // The up-to-date branch has default elevation and no glow.
            HxCard(modifier = Modifier.fillMaxWidth()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The verified tint and soft background mark this state as good, in contrast
                    // to the update icon in the other branch.
                    HxIconWell(
                        icon = HxIcons.checkCircle,
                        tint = colors.verified,
                        background = colors.verifiedSoft,
                    )
                    // The weight gives the text column all the width left beside the icon well.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = text(AboutCopy.upToDate),
                            color = colors.textStrong,
                            style = Hx.type.title,
                        )
                        // The subtitle switches to the checked-now copy while checkedJustNow is
                        // true, and the live region makes screen readers announce that swap after
                        // a manual check.
                        Text(
                            text = text(if (checkedJustNow) AboutCopy.checkedNow else AboutCopy.upToDateSub),
                            modifier = Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                            color = colors.textMuted,
                            style = Hx.type.bodySmall,
                        )
                    }
                }
                // While checking, both the label and the loading flag change, but onClick still
                // points at onCheckForUpdate; whether repeat taps are ignored during loading is up
                // to HxButton.
                HxButton(
                    text = if (checking) text(AboutCopy.checking) else text(AboutCopy.checkNow),
                    onClick = actions.onCheckForUpdate,
                    style = HxButtonStyle.Outline,
                    size = HxButtonSize.Medium,
                    leadingIcon = HxIcons.refresh,
                    loading = checking,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = HxSpace.md),
                    testTag = "about_check_now",
                )
            }
        }
    }
}

// ------------------------------------------------------------------------------------------------
// Licences
// ------------------------------------------------------------------------------------------------

@Composable
private fun LicencesSheet(onDismiss: () -> Unit) {
    val colors = Hx.colors
    // Dismissing the sheet only calls onDismiss, which the screen wires to onDismissLicences, so
    // closing it depends on the caller clearing showLicences.
    HxBottomSheet(
        onDismiss = onDismiss,
        title = text(AboutCopy.licences),
        testTag = "about_licences_sheet",
    ) {
        // The intro line is rendered above the list and outside the row group.
        Text(
            text = text(AboutCopy.licencesIntro),
            color = colors.textMuted,
            style = Hx.type.bodySmall,
        )
        HxRowGroup(modifier = Modifier.padding(top = HxSpace.sm)) {
            // Entries appear in the order the list declares them. A divider is drawn before every
            // entry except the first, so the 18 entries give 17 dividers and none at the top or
            // bottom.
            OpenSourceLicences.forEachIndexed { index, entry ->
                if (index > 0) HxDivider(modifier = Modifier.padding(horizontal = HxSpace.md))
                // mergeDescendants makes accessibility services read the name and the licence line
                // as a single item instead of two separate stops.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = HxSpace.md, vertical = HxSpace.sm)
                        .semantics(mergeDescendants = true) {},
                    verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
                ) {
                    // The project name is the strong first line of each entry.
                    Text(
                        // Project names are LTR content, isolated from the
                        // surrounding paragraph.
                        text = HxFormat.ltr(entry.name),
                        color = colors.textStrong,
                        style = Hx.type.bodyStrong,
                    )
                    // The second line puts the licence first and the holder after a middle dot,
                    // both inside one LTR run so the separator stays between them in right-to-left
                    // layouts.
                    Text(
                        text = HxFormat.ltr("${entry.licence} · ${entry.holder}"),
                        color = colors.textFaint,
                        style = Hx.type.caption,
                    )
                }
            }
        }
    }
}
