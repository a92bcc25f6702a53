/*
 * Shows the outlined Material lock icon; the null contentDescription marks it as decorative for
 * accessibility services.
 */
package com.veldario.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun LockIcon() {
    Icon(imageVector = Icons.Outlined.Lock, contentDescription = null)
}
