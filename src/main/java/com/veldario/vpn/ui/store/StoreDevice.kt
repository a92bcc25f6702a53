package com.veldario.vpn.ui.store

/**
 * The device an order is bound to.
 */
data class StoreDevice(
    val installId: String,
    val deviceHash: String?,
    val model: String?,
    val versionCode: Int,
    val platform: String = PLATFORM_WINDOWS,
) {
    // Only whether a hash is present and the version are printed; the ids stay out of logs.
    override fun toString(): String =
        "StoreDevice(hash=${deviceHash != null}, versionCode=$versionCode)"

    companion object {
        /**
         * Default for platform, so a StoreDevice built without naming one is always tagged as this
         * value.
         */
        const val PLATFORM_WINDOWS = "windows"
    }
}
