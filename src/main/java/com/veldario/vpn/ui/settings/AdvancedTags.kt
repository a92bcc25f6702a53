package com.veldario.vpn.ui.settings

/**
 * The Advanced-sheet test tags and its Settings row tags.
 */
object AdvancedTags {
    // The intro note at the top of the sheet.
    const val Intro = "advanced_intro"

    // Performance Mode row.
    const val Quic = "settings_quic"

    // Data Saver row.
    const val Mux = "settings_mux"

    // About your subscription: open the report and route-check.
    const val Report = "advanced_report"
    /**
     * Tests match these string values, so changing a value breaks lookups even if the constant
     * name stays the same.
     */
    const val RouteCheck = "advanced_route_check"

    /** The route-check result card. */
    const val RouteCheckResult = "advanced_route_check_result"

    /** The faster-route button on that result card. */
    const val RouteCheckFix = "advanced_route_check_fix"

    // Diagnostics bundle.
    const val Bundle = "advanced_bundle"

    // Experimental section.
    const val Experimental = "advanced_experimental"

    // Experimental children.
    const val FinalMask = "settings_finalmask"
    /**
     * The mode row and its subtitle have separate tags so tests can find each one on its own.
     */
    const val FinalMaskMode = "settings_finalmask_mode"
    const val FinalMaskModeSub = "settings_finalmask_mode_sub"
    const val FinalMaskUnsafe = "settings_finalmask_unsafe"
    const val FinalMaskScope = "settings_finalmask_scope"
}
