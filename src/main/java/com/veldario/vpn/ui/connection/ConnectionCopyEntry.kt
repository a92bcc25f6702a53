/*
 * Groups four display texts for a connection with up to two optional actions, both null unless
 * given.
 */
package com.veldario.vpn.ui.connection

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy

@Immutable
data class ConnectionCopyEntry(
    val title: Copy,
    val sentence: Copy,
    val statusWord: Copy,
    val wingActionLabel: Copy,
    val primary: CopyAction? = null,
    val secondary: CopyAction? = null,
)
