package com.veldario.vpn.ui.bugreport

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector
import com.veldario.vpn.ui.copy.Copy

/** Строка контекста формы «Сообщить о проблеме»: иконка, подпись [label] и значение [value]. */
@Immutable
data class BugContextLine(
    val icon: ImageVector,
    val label: Copy,
    val value: String,
)
