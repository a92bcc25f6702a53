/*
 * Holds one brand's full set of dark color tokens as an immutable object, with two prebuilt
 * palettes kept in private companion fields. Callers reach a palette through current or forBrand,
 * and both paths end at one of those two shared instances, so reading current never builds a new
 * palette. tone and toneSoft fold the HxTone values into five color groups, so several tones share
 * a single color. Because the constructor is private, another palette needs its own companion
 * entry plus a branch in forBrand.
 */
package com.veldario.vpn.ui.design

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.veldario.vpn.brand.AppBrand

/**
 * Brand-aware color palette. Components read these via
 * [LocalHxColors.current].
 */
@Immutable
class HxColors private constructor(
    // Backgrounds
    val bg: Color,
    val bgDeep: Color,
    // Surface elevation: surface1→2→3.
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    // Glass planes
    val glass: Color,
    val glassHairline: Color,
    val glassHighlight: Color,
    // Hairlines
    val hairline: Color,
    val hairlineStrong: Color,
    // Text
    val text: Color,
    val textStrong: Color,
    val textMuted: Color,
    val textFaint: Color,
    // Accent
    val accent: Color,
    val accentText: Color,
    val accentSoft: Color,
    // Ice fills and the color drawn on them
    val iceSoft: Color,
    val iceStart: Color,
    val iceEnd: Color,
    val onIce: Color,
    // Tone palettes: each tone group has a solid signal and a soft tinted surface.
    val idle: Color,
    val working: Color,
    val verified: Color,
    val caution: Color,
    val alert: Color,
    val workingSoft: Color,
    val verifiedSoft: Color,
    val cautionSoft: Color,
    val alertSoft: Color,
    // Gold signal
    val gold: Color,
    val goldSoft: Color,
    // Scrim
    val scrim: Color,
    // Keyboard-focus ring
    val focusRing: Color,
    // Aurora atmosphere
    val auroraTop: Color,
    val auroraBottom: Color,
) {
    /** Map a tone to its solid signal color. */
    fun tone(tone: HxTone): Color = when (tone) {
        // The when has no else branch, so it must name every HxTone value; adding a tone stops
        // compilation until it is mapped here and in toneSoft.
        HxTone.Idle -> idle
        // Info shares the working signal, so Info and Working cannot be told apart by color alone.
        HxTone.Working, HxTone.Info -> working
        HxTone.Verified -> verified
        // Warning is drawn in the same caution color as Caution.
        HxTone.Caution, HxTone.Warning -> caution
        // Three tones collapse onto alert: tone(HxTone.Blocked) and tone(HxTone.Critical) both
        // return this palette's alert value.
        HxTone.Alert, HxTone.Blocked, HxTone.Critical -> alert
    }

    /** Map a tone to its soft tinted-surface tone. */
    fun toneSoft(tone: HxTone): Color = when (tone) {
        // Idle has no soft field of its own and borrows hairline, so changing hairline also
        // changes the tinted surface that toneSoft returns for Idle.
        HxTone.Idle -> hairline
        HxTone.Working, HxTone.Info -> workingSoft
        // The grouping mirrors tone(), so each soft surface pairs with its solid signal; editing
        // one when without the other breaks that pairing.
        HxTone.Verified -> verifiedSoft
        HxTone.Caution, HxTone.Warning -> cautionSoft
        HxTone.Alert, HxTone.Blocked, HxTone.Critical -> alertSoft
    }

    /**
     * current re-reads AppBrand.current on every access. forBrand matches by key, and every brand
     * other than wedBaZ gets the VELDARIO palette.
     */
    companion object {
        /** The palette for the currently-selected [AppBrand]. */
        val current: HxColors get() = forBrand(AppBrand.current)

        /** Palette for an explicit brand. */
        fun forBrand(brand: AppBrand): HxColors =
            if (brand.key == AppBrand.wedBaZ.key) wedbazNight else night

        /** VELDARIO dark palette. */
        val night: HxColors get() = Night

        /** WedBaZ dark palette. */
        val wedbazNight: HxColors get() = WedbazNight

        /**
         * Built once when the companion initializes, and night and forBrand both return this same
         * instance. Named arguments make the listing order irrelevant, which is why focusRing can
         * come after the aurora fields.
         */
        private val Night = HxColors(
            bg = Color(0xFF031D44),
            bgDeep = Color(0xFF051E46),
            surface1 = Color(0xFF082A58),
            surface2 = Color(0xFF0A2F63),
            surface3 = Color(0xFF0E3560),
            glass = Color(0x8C0C3572),
            glassHairline = Color(0x33BEE4F4),
            glassHighlight = Color(0x14FFFFFF),
            hairline = Color(0x297FD6F2),
            hairlineStrong = Color(0x4D7FD6F2),
            text = Color(0xFFDFEAFA),
            textStrong = Color(0xFFFEFEFE),
            textMuted = Color(0xFF9FB8D8),
            textFaint = Color(0xFF8AA4C8),
            accent = Color(0xFF56C6EA),
            accentText = Color(0xFF7FD6F2),
            accentSoft = Color(0x2456C6EA),
            iceSoft = Color(0xFFA5E2F6),
            iceStart = Color(0xFF9BE9FF),
            iceEnd = Color(0xFF51CCEC),
            onIce = Color(0xFF03263A),
            idle = Color(0xFF7590B6),
            working = Color(0xFF56C6EA),
            verified = Color(0xFF4FE0B0),
            caution = Color(0xFFFFD479),
            alert = Color(0xFFFF9A8D),
            workingSoft = Color(0x2956C6EA),
            verifiedSoft = Color(0x294FE0B0),
            cautionSoft = Color(0x29FFD479),
            alertSoft = Color(0x29FF9A8D),
            gold = Color(0xFFFFD479),
            goldSoft = Color(0x24FFD479),
            scrim = Color(0xB3010B1F),
            auroraTop = Color(0x2143C0E7),
            auroraBottom = Color(0x1456C6EA),
            focusRing = Color(0x99A7ECFF),
        )

        /**
         * Chosen only when the brand key equals AppBrand.wedBaZ.key exactly; any other key,
         * including an unknown one, falls back to Night instead of failing.
         */
        private val WedbazNight = HxColors(
            bg = Color(0xFF06191C),
            bgDeep = Color(0xFF051517),
            surface1 = Color(0xFF0C2427),
            surface2 = Color(0xFF102B2F),
            surface3 = Color(0xFF153236),
            glass = Color(0x8C0F3034),
            glassHairline = Color(0x33E6CF9E),
            glassHighlight = Color(0x14FFFFFF),
            hairline = Color(0x29D8B878),
            hairlineStrong = Color(0x4DD8B878),
            text = Color(0xFFE4ECE9),
            textStrong = Color(0xFFFDFAF2),
            textMuted = Color(0xFFA3B8B3),
            textFaint = Color(0xFF88A19C),
            accent = Color(0xFFD9B46E),
            accentText = Color(0xFFE8C98F),
            accentSoft = Color(0x24D9B46E),
            iceSoft = Color(0xFFEBD7A8),
            iceStart = Color(0xFFF3D9A0),
            iceEnd = Color(0xFFC79A55),
            onIce = Color(0xFF231606),
            idle = Color(0xFF7D958F),
            working = Color(0xFF5CC8BE),
            verified = Color(0xFF4FE0A6),
            caution = Color(0xFFFFAE57),
            alert = Color(0xFFFF8F7F),
            workingSoft = Color(0x295CC8BE),
            verifiedSoft = Color(0x294FE0A6),
            cautionSoft = Color(0x29FFAE57),
            alertSoft = Color(0x29FF8F7F),
            gold = Color(0xFFF0CF86),
            goldSoft = Color(0x24F0CF86),
            scrim = Color(0xB3020A0B),
            auroraTop = Color(0x1FD9B46E),
            auroraBottom = Color(0x1A2F8F86),
            focusRing = Color(0x99F0D9A6),
        )
    }
}
