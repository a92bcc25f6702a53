package com.veldario.vpn.ui.wing.guest

/** Named joints a pose can animate. */
enum class GuestJoint { LegL, LegR, ArmWave, ArmRest, BraidL, BraidR, Head, Eyes, Charm }
