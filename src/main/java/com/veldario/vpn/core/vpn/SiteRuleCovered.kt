/*
 * A data class holding two strings, entry and by, compared by value.
 */
package com.veldario.vpn.core.vpn

data class SiteRuleCovered(
    val entry: String,
    val by: String,
)
