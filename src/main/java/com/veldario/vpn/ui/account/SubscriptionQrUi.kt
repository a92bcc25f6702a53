package com.veldario.vpn.ui.account

import androidx.compose.runtime.Immutable

/** A configuration QR: the name it goes under, and the link it carries. */
@Immutable
class SubscriptionQrUi(val name: String, val link: String) {
    // Only reports whether a link is present, never the link itself.
    override fun toString(): String = "SubscriptionQrUi(linkPresent=${link.isNotBlank()})"

    /**
     * Compares name and link by value, since a plain class would otherwise compare by identity.
     */
    override fun equals(other: Any?): Boolean =
        other is SubscriptionQrUi && other.name == name && other.link == link

    /**
     * Hashes the same two fields as equals, so equal instances always share a hash.
     */
    override fun hashCode(): Int = 31 * name.hashCode() + link.hashCode()
}
