/*
 * Declares the four phases a guest can be in: Gone, Arriving, Idle and Leaving.
 */
package com.veldario.vpn.ui.wing.guest

enum class GuestPhase { Gone, Arriving, Idle, Leaving }
