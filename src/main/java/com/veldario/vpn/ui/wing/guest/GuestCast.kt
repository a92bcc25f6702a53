package com.veldario.vpn.ui.wing.guest

import com.veldario.vpn.ui.wing.guest.cast.guestFinland
import com.veldario.vpn.ui.wing.guest.cast.guestFrance
import com.veldario.vpn.ui.wing.guest.cast.guestGermany
import com.veldario.vpn.ui.wing.guest.cast.guestNetherlands
import com.veldario.vpn.ui.wing.guest.cast.guestRussia
import com.veldario.vpn.ui.wing.guest.cast.guestSpain
import com.veldario.vpn.ui.wing.guest.cast.guestSweden
import com.veldario.vpn.ui.wing.guest.cast.guestTurkey
import com.veldario.vpn.ui.wing.guest.cast.guestUnitedKingdom
import com.veldario.vpn.ui.wing.guest.cast.guestUnitedStates

/**
 * The cast and its art cache. Art is built lazily per country and cached, so it is
 * created once even when several callers ask for it.
 */
object GuestCast {
    val all: List<GuestSpec> = listOf(
        guestGermany,
        guestNetherlands,
        guestTurkey,
        guestSpain,
        guestUnitedKingdom,
        guestRussia,
        guestFrance,
        guestFinland,
        guestSweden,
        guestUnitedStates,
    )

    /**
     * If two specs share a code, the later one wins.
     */
    private val byCode: Map<String, GuestSpec> = all.associateBy { it.countryCode }
    private val arts = HashMap<String, GuestArt>()

    fun forCountry(code: String?): GuestSpec? =
        code?.trim()?.uppercase()?.let(byCode::get)

    fun art(spec: GuestSpec): GuestArt =
        synchronized(arts) { arts.getOrPut(spec.countryCode) { GuestArt(spec) } }
}
