/*
 * Returns the given flag unchanged, and its body has no suspension point.
 */
package com.veldario.vpn.ui.help

internal suspend fun echoFlag(flag: Boolean): Boolean = flag
