/*
 * Exposes the update service's bounded UTF-8 reader to the network package, passing the stream and
 * limit through unchanged.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.core.update.AppUpdateService
import java.io.InputStream

internal object AppUpdateBoundedRead {
    fun read(input: InputStream, max: Int): String? = AppUpdateService.readBoundedUtf8(input, max)
}
