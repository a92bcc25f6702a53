/*
 * Test tag strings for the config-share sheet and its three actions.
 */
package com.veldario.vpn.ui.locations

internal object ConfigShareTags {
    const val Sheet = "config_share_sheet"
    const val OpenElsewhere = "config_share_open"
    const val Share = "config_share_share"
    const val Copy = "config_share_copy"
}
