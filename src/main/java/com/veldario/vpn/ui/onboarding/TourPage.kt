package com.veldario.vpn.ui.onboarding

/**
 * Страницы вводного тура.
 */
internal enum class TourPage {
    /**
     * entries and ordinal follow declaration order, so reordering changes both.
     */
    Wing,

    Green,

    Honest,
}
