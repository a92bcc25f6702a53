/*
 * Immutable server category whose equality and copying come from its being a data class.
 */
package com.veldario.vpn.core.config

public data class ServerCategory(
    public val id: String,
    public val label: String,
    public val explicit: Boolean = false,
    public val cdn: Boolean = false,
)
