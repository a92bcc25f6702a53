package com.veldario.vpn.ui.design

/**
 * The visual tones a state can take. Info paints as Working, Warning as Caution, and Blocked and
 * Critical as Alert.
 */
enum class HxTone { Idle, Working, Verified, Caution, Alert, Info, Blocked, Critical, Warning }
