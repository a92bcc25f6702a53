package com.veldario.vpn.core.update

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * Persistent source of truth for mandatory-update forcing.
 *
 * A persisted verdict is only returned when it passes [trusted], which by default
 * verifies the signature of its latest version, so a tampered cache is inert.
 * [admitManifest] enforces a monotonic highest-versionCode check so an old
 * lower manifest can never displace a newer lock.
 */
class UpdateLockStore(
    private val prefs: SharedPreferences,
    private val trusted: (UpdateVerdict) -> Boolean = { v ->
        v.latest?.let { UpdateSignature.verify(it) } ?: !v.available
    },
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Last-known-good verdict, or null if none / untrusted. */
    fun verdict(): UpdateVerdict? = read(KEY_VERDICT)?.let {
        // Unreadable JSON counts as no verdict instead of throwing.
        runCatching { json.decodeFromString(UpdateVerdict.serializer(), it) }.getOrNull()
    }?.takeIf(trusted)

    // The skip is not checked by trusted; UpdateLockPolicy.skipValid judges it against the
    // verdict.
    fun skip(): UpdateSkip? = read(KEY_SKIP)?.let {
        runCatching { json.decodeFromString(UpdateSkip.serializer(), it) }.getOrNull()
    }

    fun saveVerdict(verdict: UpdateVerdict?) {
        val e = prefs.edit()
        if (verdict == null) e.remove(KEY_VERDICT)
        else e.putString(KEY_VERDICT, json.encodeToString(UpdateVerdict.serializer(), verdict))
        // A null argument clears the key, and apply() writes in the background.
        e.apply()
    }

    fun saveSkip(skip: UpdateSkip?) {
        val e = prefs.edit()
        if (skip == null) e.remove(KEY_SKIP)
        else e.putString(KEY_SKIP, json.encodeToString(UpdateSkip.serializer(), skip))
        e.apply()
    }

    /**
     * Raises the monotonic version high-water mark. Returns false (and stores
     * nothing) when [versionCode] is older than the highest already seen, so a
     * stale/rolled-back manifest cannot change lock state.
     */
    fun admitManifest(versionCode: Int): Boolean {
        // The default 0 means the first manifest is always admitted.
        val highest = prefs.getInt(KEY_HIGHEST_CODE, 0)
        // An equal code is admitted, so refetching the same release can still refresh the verdict.
        if (versionCode < highest) return false
        if (versionCode > highest) prefs.edit().putInt(KEY_HIGHEST_CODE, versionCode).apply()
        return true
    }

    fun highestManifestCode(): Int = prefs.getInt(KEY_HIGHEST_CODE, 0)

    /** True when the persisted verdict and skip resolve to the locked state. */
    fun lockedNow(currentCode: Int, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val state = com.veldario.vpn.core.update.UpdateLockPolicy.state(verdict(), skip(), currentCode, nowMillis)
        return state == UpdateLockState.Locked
    }

    // A blank stored string is treated the same as a missing one.
    private fun read(key: String): String? = prefs.getString(key, null)?.takeIf { it.isNotBlank() }

    companion object {
        private const val FILE = "update_lock"
        private const val KEY_VERDICT = "verdict"
        private const val KEY_SKIP = "skip"
        private const val KEY_HIGHEST_CODE = "highest_manifest_code"

        fun of(context: Context): UpdateLockStore =
            UpdateLockStore(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE))
    }
}
