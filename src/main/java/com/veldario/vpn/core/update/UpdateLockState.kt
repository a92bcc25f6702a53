package com.veldario.vpn.core.update

/** Presentation state of the single full-screen lock. */
enum class UpdateLockState { None, Optional, Skipped, Locked }
