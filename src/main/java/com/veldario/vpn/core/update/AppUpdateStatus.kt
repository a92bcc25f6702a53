package com.veldario.vpn.core.update

/**
 * The update decision: up to date, an optional update, or a mandatory one.
 */
sealed interface AppUpdateStatus {
    data object UpToDate : AppUpdateStatus
    /**
     * Both update variants carry the latest version; only the variant says whether the update is
     * required.
     */
    data class Optional(val latest: AppLatestVersion) : AppUpdateStatus
    data class Mandatory(val latest: AppLatestVersion) : AppUpdateStatus
}
