package com.veldario.vpn.ui.design

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle

/**
 * The app's type roles.
 *
 * Numbers that change while shown (ping, speed, counters) use [numeric]
 * with tabular figures, so values never jitter during updates.
 */
@Immutable
class HxTypography(
    /** Display (34/800sp) */
    val display: TextStyle,
    /** Display with tabular figures, so digits never shift sideways as
     *  they change (34/800sp, tnum). */
    val displayNumber: TextStyle,
    /** Headline (24/700sp) */
    val headline: TextStyle,
    /** Large title (20/600sp) */
    val titleLarge: TextStyle,
    /** Title (17/600sp) */
    val title: TextStyle,
    /** Body (15/400sp) */
    val body: TextStyle,
    /** Emphasized body (15/500sp) */
    val bodyStrong: TextStyle,
    /** Small body (13/400sp) */
    val bodySmall: TextStyle,
    /** Label (14/600sp) */
    val label: TextStyle,
    /** Caption (12/500sp) */
    val caption: TextStyle,
    /** Tabular numbers (15/500sp, tnum) */
    val numeric: TextStyle,
    /** Emphasized caption (12/600sp) */
    val captionEmph: TextStyle,
    /** Micro label (11/500sp) */
    val micro: TextStyle,
    /** Smallest label (10/600sp) */
    val labelXXS: TextStyle,
    /** Machine text: addresses, ids, values (13/400sp, monospace) */
    val mono: TextStyle,
)
