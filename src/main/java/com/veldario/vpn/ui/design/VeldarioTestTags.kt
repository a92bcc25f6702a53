package com.veldario.vpn.ui.design

import androidx.compose.ui.Modifier

/**
 * Hook for exposing test tags as resource ids; currently returns the
 * modifier unchanged.
 */
fun Modifier.exposeTestTagsAsResourceIds(): Modifier = this
