/*
 * Gives fixed device and OS description strings, built from OsInfo when first accessed.
 */
package com.veldario.vpn.platform

/** Windows stand-in for android.os.Build. */
object Build {
    val MANUFACTURER: String = "Windows"
    val MODEL: String = "PC ${OsInfo.arch}"

    object VERSION {
        /**
         * trim removes the leftover space when either OsInfo part is empty.
         */
        val RELEASE: String = "${OsInfo.name} ${OsInfo.version}".trim()
        const val SDK_INT: Int = 0
    }
}
