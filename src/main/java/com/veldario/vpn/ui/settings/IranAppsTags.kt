/*
 * Fixed string tags, each prefixed iran_apps_, plus per-program tags built from package names.
 */
package com.veldario.vpn.ui.settings

object IranAppsTags {
    const val Intro = "iran_apps_intro"
    const val Search = "iran_apps_search"
    const val ClearSearch = "iran_apps_clear_search"
    const val SelectRecommended = "iran_apps_select_recommended"
    const val Loading = "iran_apps_loading"
    const val Apply = "iran_apps_apply"
    const val ApplyBar = "iran_apps_apply_bar"
    /**
     * The package name is used as is, so bale.exe gives iran_app_bale.exe.
     */
    fun app(packageName: String): String = "iran_app_$packageName"
}
