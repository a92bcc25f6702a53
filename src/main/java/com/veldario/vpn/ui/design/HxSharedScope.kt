/*
 * Selects whether hxSharedBounds and hxSharedElement animate in the gate or the route visibility
 * scope.
 */
package com.veldario.vpn.ui.design

enum class HxSharedScope { Gate, Route }
