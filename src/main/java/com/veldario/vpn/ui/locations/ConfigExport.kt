package com.veldario.vpn.ui.locations

/** Ways to export a config. */
enum class ConfigExport {
    /**
     * Declaration order sets the ordinals and the order of entries.
     */
    OpenElsewhere,

    Share,

    Copy,
}
