package com.veldario.vpn.ui.onboarding

/** Which panel the sheet shows. */
enum class ImportPhase { Editing, Adding, Added, Duplicate }
