package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Immutable

/**
 * Список изменений одной версии.
 *
 * [changes] — готовые строки для показа.
 */
@Immutable
data class UpdateReleaseGroup(
    val versionLabel: String,
    val publishedAtMillis: Long? = null,
    val changes: List<String> = emptyList(),
)
