package com.veldario.vpn.core.data

/** Where the mobile session token of the signed-in account is kept. */
interface SessionTokenStore {
    /** Null when no session is stored. */
    fun token(): String?
    fun saveToken(token: String)
    fun clear()
}
