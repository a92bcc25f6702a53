package com.veldario.vpn.ui.onboarding

/**
 * Where a link came from.
 */
enum class ImportSource { Typed, Bot, Qr, Clipboard }
