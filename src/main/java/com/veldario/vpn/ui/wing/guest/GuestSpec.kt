package com.veldario.vpn.ui.wing.guest

/** A guest's art: the country it belongs to and its layers, in painter order. */
class GuestSpec(
    val countryCode: String,
    val layers: List<GuestLayer>,
)
