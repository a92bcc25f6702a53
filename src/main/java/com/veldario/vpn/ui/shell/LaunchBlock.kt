package com.veldario.vpn.ui.shell

/**
 * Runs [block] inside the launched coroutine.
 */
internal suspend fun launchBlock(block: suspend () -> Unit) = block()
