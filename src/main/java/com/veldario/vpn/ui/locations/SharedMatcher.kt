package com.veldario.vpn.ui.locations

import androidx.compose.runtime.MutableState

private class SharedMatcher(
    private val searching: Boolean,
    private val sharedOrigin: MutableState<String?>,
) : (String, LocationItem) -> Boolean {
    /**
     * searching is fixed when this is built; sharedOrigin is passed as state, not value.
     */
    override fun invoke(key: String, item: LocationItem): Boolean = sharedFor(searching, sharedOrigin, key, item)
}
