/*
 * Lists the five visual variants a button can use, in declared order.
 */
package com.veldario.vpn.ui.design

enum class HxButtonStyle {
    Primary,
    Tonal,
    Outline,
    Ghost,
    Danger,
}
