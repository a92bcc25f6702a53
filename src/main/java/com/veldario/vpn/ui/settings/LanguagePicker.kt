/*
 * Renders the language setting as two radio rows inside one surface and holds no selection itself:
 * the caller passes the current language in and gets taps back through onSelect. LanguagePicker
 * builds one LanguageOption per language and marks a row by comparing the caller's value, so a
 * null selection marks neither. Each LanguageOption animates its tile colours and passes them to
 * HxRadioRow.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextDirection

import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxRadioRow
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.hxSurface

/**
 * Each monogram is written in its own language, so it reads the same whatever the app language is.
 */
private const val PERSIAN_MONOGRAM = "فا"
private const val ENGLISH_MONOGRAM = "En"

/**
 * Language group: two selectable rows together inside one surface. Each row
 * shows a leading monogram that is rendered in its own language's text
 * direction (Rtl for Persian, Ltr for English), regardless of the layout
 * direction around it.
 */
@Composable
fun LanguagePicker(
    selected: AppLanguage?,
    onSelect: (AppLanguage) -> Unit,
    modifier: Modifier = Modifier,
) {
    // selectableGroup puts the two rows into one selection group for accessibility.
    Column(
        modifier = modifier
            .testTag("language_picker")
            .hxSurface()
            .padding(HxSpace.xs)
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
    ) {
        // The title is always taken in Persian (.fa), so users can find their language whichever
        // copy is active.
        LanguageOption(
            language = AppLanguage.Fa,
            title = AppCopy.languagePersian.fa,
            monogram = PERSIAN_MONOGRAM,
            selected = selected == AppLanguage.Fa,
            onSelect = onSelect,
            testTag = "language_fa",
        )
        // Likewise the English title always uses the .en copy.
        LanguageOption(
            language = AppLanguage.En,
            title = AppCopy.languageEnglish.en,
            monogram = ENGLISH_MONOGRAM,
            selected = selected == AppLanguage.En,
            onSelect = onSelect,
            testTag = "language_en",
        )
    }
}

/**
 * Maps the selected flag to animated tile and ink colours and binds this row's language into the
 * row callback.
 */
@Composable
private fun LanguageOption(
    language: AppLanguage,
    title: String,
    monogram: String,
    selected: Boolean,
    onSelect: (AppLanguage) -> Unit,
    testTag: String,
) {
    val c = Hx.colors
    val motion = Hx.motion
    // A change of selection moves the tile from surface2 toward accent, or back, over the short
    // motion spec.
    val tile by animateColorAsState(
        targetValue = if (selected) c.accent else c.surface2,
        animationSpec = motion.spec(VeldarioMotion.short()),
        label = "languageTile",
    )
    // The ink uses the same spec as the tile, so text and background change colour together.
    val ink by animateColorAsState(
        targetValue = if (selected) c.onIce else c.textMuted,
        animationSpec = motion.spec(VeldarioMotion.short()),
        label = "languageInk",
    )

    // The lambda passes this row's fixed language, so the caller learns which row was tapped
    // without being told an index.
    HxRadioRow(
        title = title,
        selected = selected,
        onSelect = { onSelect(language) },
        leading = {
            // Decorative tile: the row title already carries the semantics.
            Box(
                modifier = Modifier
                    .size(HxSize.leadingTile)
                    .background(tile, HxShapes.chip)
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                // language.isRtl alone picks the text direction, so the monogram ignores the
                // direction of the layout around it.
                Text(
                    text = monogram,
                    color = ink,
                    style = Hx.type.label.copy(
                        textDirection = if (language.isRtl) TextDirection.Rtl else TextDirection.Ltr,
                    ),
                )
            }
        },
        testTag = testTag,
    )
}
