package com.veldario.vpn.ui.account

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

/** The verdict strip: one word and its tone, then an optional title and message. */
@Immutable
data class ServiceVerdict(
    val word: Copy,
    val tone: HxTone,
    val title: Copy? = null,
    val message: Copy? = null,
)
