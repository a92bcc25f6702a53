/*
 * Pairs a StoreProblem with optional per-language message texts, both defaulting to null.
 */
package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable

@Immutable
data class StoreIssue(val problem: StoreProblem, val messageFa: String? = null, val messageEn: String? = null)
