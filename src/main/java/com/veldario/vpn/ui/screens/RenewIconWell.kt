/*
 * Renders the renew icon from HxIcons through HxIconWell, passing nothing else.
 */
package com.veldario.vpn.ui.screens

import androidx.compose.runtime.Composable
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons

@Composable
fun RenewIconWell() {
    HxIconWell(HxIcons.renew)
}
