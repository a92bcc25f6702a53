package com.veldario.vpn.platform

/**
 * Inert JVM stand-in for Jetpack Security's `MasterKey`; building one does nothing.
 */
class MasterKey private constructor() {

    enum class KeyScheme { AES256_GCM }

    /**
     * The context and scheme are ignored; every builder yields the same inert key.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun setKeyScheme(@Suppress("UNUSED_PARAMETER") scheme: KeyScheme): Builder = this
        fun build(): MasterKey = MasterKey()
    }
}
