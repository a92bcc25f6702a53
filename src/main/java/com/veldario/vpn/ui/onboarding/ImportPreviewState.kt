package com.veldario.vpn.ui.onboarding

import com.veldario.vpn.core.model.ImportPreview

/**
 * What the preview shows for the link typed so far.
 */
sealed interface ImportPreviewState {
    /** There is nothing to describe yet. */
    data object None : ImportPreviewState

    /** A preview is being resolved. */
    data object Loading : ImportPreviewState

    /** The link resolved to a describable [preview]. */
    data class Ready(val preview: ImportPreview) : ImportPreviewState

    /** No preview can be shown for the link. */
    data object Unavailable : ImportPreviewState
}
