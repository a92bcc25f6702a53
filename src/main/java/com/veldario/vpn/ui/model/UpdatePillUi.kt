/*
 * Carries an update pill's version label, optional behind-count, skip flag and download progress.
 */
package com.veldario.vpn.ui.model

data class UpdatePillUi(
    val versionLabel: String,
    val versionsBehind: Int?,
    val skipped: Boolean,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val ready: Boolean = false,
)
