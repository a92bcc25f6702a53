/*
 * A ONE-FLAG IMMUTABLE VALUE THAT HELPUISTATE HOLDS IN ITS OPTIONAL SUPPORTINBOX FIELD.
 */
package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable

@Immutable
data class SupportInboxEntry(val unread: Boolean)
