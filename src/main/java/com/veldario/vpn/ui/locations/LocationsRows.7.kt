package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.veldario.vpn.ui.design.HX
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxSpace

// Width of the leading flag cell of each row; group dividers are inset past it.
private val RowFlag = HX.sizes.TouchTarget

