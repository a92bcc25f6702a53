/*
 * Runs the given block with the current account's user id and returns its result.
 */
package com.veldario.vpn.core.data

private suspend fun <A> RemoteVeldarioRepository.authenticatedAccountApiCall(
    block: suspend (String) -> A,
): A {
    val userId = currentAccountUserId()
    return block(userId)
}
