package com.veldario.vpn.ui.onboarding

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Pointer input handler that does nothing with the events it receives.
internal val noOpPointerHandler: PointerInputEventHandler =
    PointerInputEventHandler { }
