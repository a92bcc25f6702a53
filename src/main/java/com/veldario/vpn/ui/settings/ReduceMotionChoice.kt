/*
 * Three-valued setting that offers System alongside explicit On and Off.
 */
package com.veldario.vpn.ui.settings

enum class ReduceMotionChoice {
    System,
    On,
    Off,
}
