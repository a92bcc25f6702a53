package com.veldario.vpn.core.vpn

import com.veldario.vpn.platform.Context
import java.io.File

/**
 * Locates the on-disk asset directory used by Xray-core.
 */
object XrayCoreEnv {
    // Nothing to prepare.
    fun ensure(context: Context) {
    }

    /**
     * Only builds the path under filesDir; nothing here creates the directory.
     */
    fun assetDir(context: Context): File = File(context.filesDir, "assets")
}
