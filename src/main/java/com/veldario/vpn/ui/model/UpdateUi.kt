/*
 * Update state for Compose, marked @Immutable so composables receiving an equal instance can skip
 * recomposition.
 */
package com.veldario.vpn.ui.model

import androidx.compose.runtime.Immutable

@Immutable
data class UpdateUi(
    val available: Boolean,
    val mandatory: Boolean,
    val versionLabel: String?,
    val downloading: Boolean,
    val progress: Float,
    val ready: Boolean,
    val failed: Boolean,
)
