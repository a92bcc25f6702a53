/*
 * Pairs one check's kind and verdict with the text shown for it.
 */
package com.veldario.vpn.ui.report

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy

/**
 * Compose may skip recomposing when an equal instance arrives.
 */
@Immutable
data class ReportCheck(
    val kind: CheckKind,
    val verdict: CheckVerdict,
    val detail: Copy,
)
