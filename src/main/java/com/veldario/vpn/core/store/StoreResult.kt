package com.veldario.vpn.core.store

/**
 * Outcome of a store API call: a value, a failure reported by the server,
 * or [Offline].
 */
sealed interface StoreResult<out T> {
    data class Ok<out T>(val value: T) : StoreResult<T>

    /**
     * Typed StoreResult<Nothing>, so the out variance lets it stand for any StoreResult<T>.
     */
    data class Failed(
        val status: Int,
        val code: String?,
        val messageFa: String?,
        val messageEn: String?,
    ) : StoreResult<Nothing> {
        /** True on HTTP 401 or a `needs_link` error code. */
        val unauthorized: Boolean get() = status == 401 || code == "needs_link"
    }

    /**
     * Has no status or unauthorized flag, so callers must handle it separately.
     */
    data object Offline : StoreResult<Nothing>
}
