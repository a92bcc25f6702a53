/*
 * Suspends until the stored exit-IP map emits, then returns that first value.
 */
package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.flow.first

suspend fun readLastExitIps(service: DesktopVpnService): Map<String, String> = service.appPreferences.lastExitIps.first()
