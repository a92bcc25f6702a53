/*
 * Common supertype for guest fills, strokes and pivoted groups of layers.
 */
package com.veldario.vpn.ui.wing.guest

/**
 * Sealed, so a `when` over layers can be exhaustive.
 */
sealed interface GuestLayer
