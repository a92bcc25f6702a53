package com.veldario.vpn.platform

/**
 * Desktop counterpart of the Android `EncryptedSharedPreferences`. The scheme/key arguments are
 * accepted for API parity but ignored; the application context's protected preferences are
 * returned.
 */
object EncryptedSharedPreferences {

    /**
     * Single-value enums exist only so call sites match the Android signature.
     */
    enum class PrefKeyEncryptionScheme { AES256_SIV }

    enum class PrefValueEncryptionScheme { AES256_GCM }

    /**
     * Calls with the same fileName get the same preferences, whatever key or schemes are passed.
     */
    fun create(
        context: Context,
        fileName: String,
        @Suppress("UNUSED_PARAMETER") masterKey: MasterKey,
        @Suppress("UNUSED_PARAMETER") keyScheme: PrefKeyEncryptionScheme,
        @Suppress("UNUSED_PARAMETER") valueScheme: PrefValueEncryptionScheme,
    ): SharedPreferences = context.applicationContext.getProtectedPreferences(fileName)
}
