/*
 * Sets the fixed test tags for About screen elements so UI tests can find those elements; changing
 * a value here breaks any test that still looks for the old tag.
 */
package com.veldario.vpn.ui.about

/** Stable test tags for the About screen. */
internal object AboutTags {
    const val Hero = "about_hero"
    const val Version = "about_version"
    const val Update = "about_update"
    const val UpdateAction = "about_update_action"
    const val CheckNow = "about_check_now"
    const val Privacy = "about_privacy"
    const val Terms = "about_terms"
    const val ManageData = "about_manage_data"
    const val Licences = "about_licences"
    const val LicencesSheet = "about_licences_sheet"
    const val Website = "about_website"
}
