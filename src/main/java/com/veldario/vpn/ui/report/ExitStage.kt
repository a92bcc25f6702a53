package com.veldario.vpn.ui.report

/**
 * The exit-proof block's stage.
 */
internal enum class ExitStage { Verified, Checking, Restoring }
