/*
 * Holds two constant string tags, one for the Wing and one for its mark.
 */
package com.veldario.vpn.ui.wing

object WingTestTags {
    const val WING = "veldario_wing"
    const val MARK = "veldario_wing_mark"
}
