/*
 * Returns true when manual mode is disabled, which is the test awaitServersManualModeOff waits
 * for.
 */
package com.veldario.vpn.ui.connect

internal fun isManualModeOff(enabled: Boolean): Boolean = !enabled
