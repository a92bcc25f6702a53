package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Immutable

import com.veldario.vpn.core.vpn.ConnectFailure
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.globe.GlobeScene

/**
 * Everything the Connect hub renders. Every line is a [Copy] value.
 */
@Immutable
data class ConnectMain(
    val title: Copy,
    val sentence: Copy,
    val globe: GlobeScene,
    val plate: PlateModel?,
    val strip: StripModel,
    val failure: ConnectFailure?,
)
