/*
 * Holds the three test-tag strings for the VPN primer screen; each starts with primer_.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.internal.StabilityInferred

/** Test-теги экрана-подсказки. */
@StabilityInferred(parameters = 1)
internal object VpnPrimerTags {
    const val Continue = "primer_continue"
    const val NotNow = "primer_not_now"
    const val Notifications = "primer_notifications"
}
