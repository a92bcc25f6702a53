package com.veldario.vpn.platform

import java.io.File
import java.util.concurrent.ConcurrentHashMap

@Suppress("UNUSED_PARAMETER")
open class Context(val dataDir: File) {

    open val applicationContext: Context get() = this

    val packageName: String get() = "com.wedbaz.vpn"

    // Tracks directory names already created so repeated accessors call mkdirs only once.
    private val madeDirs = ConcurrentHashMap.newKeySet<String>()

    /**
     * mkdirs runs only the first time a name is seen on this instance, so a directory deleted
     * later is not recreated.
     */
    private fun dir(name: String): File = File(dataDir, name).also {
        if (madeDirs.add(name)) it.mkdirs()
    }

    val filesDir: File get() = dir("files")

    val cacheDir: File get() = dir("cache")

    val logsDir: File get() = dir("logs")

    /**
     * Only the databases directory is created, not the file itself.
     */
    fun getDatabasePath(name: String): File = File(dir("databases"), name)

    fun dataStoreFile(name: String): File =
        File(dir("datastore"), "$name.preferences_pb")

    /**
     * Stored as "<name>.json" under shared_prefs and opened in non-secure mode.
     */
    fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        FileSharedPreferences.open(File(dir("shared_prefs"), "$name.json"), false)

    /** Protected store for security-relevant values, opened in the secure mode of [FileSharedPreferences]. */
    fun getProtectedPreferences(name: String): SharedPreferences =
        FileSharedPreferences.open(File(dir("secure_prefs"), "$name.bin"), true)

    /** Preloads the shared and secure preference directories. */
    fun preloadPreferences() {
        FileSharedPreferences.preload(
            listOf(dir("shared_prefs"), dir("secure_prefs"))
        )
    }

    companion object {
        const val MODE_PRIVATE = 0
    }
}
