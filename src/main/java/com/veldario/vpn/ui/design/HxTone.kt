package com.veldario.vpn.ui.design

/** The visual tones a state can take. */
enum class HxTone { Idle, Working, Verified, Caution, Alert }
