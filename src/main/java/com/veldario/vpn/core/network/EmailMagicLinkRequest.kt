/*
 * Serializable request body carrying the email address for a magic-link sign-in.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class EmailMagicLinkRequest(val email: String) {
    /**
     * Shows only presence, so the address stays out of string output.
     */
    override fun toString(): String =
        "EmailMagicLinkRequest(emailPresent=${email.isPresent()})"
}
