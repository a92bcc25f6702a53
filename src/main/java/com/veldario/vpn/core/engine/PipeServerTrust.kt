package com.veldario.vpn.core.engine

/**
 * Zero or negative IDs never match, so two unknown IDs cannot pass.
 */
object PipeServerTrust {

    /**
     * True when the pipe's server process ID matches the current service process
     * ID. This check fails closed when either side is unavailable.
     */
    fun trusted(serverPid: Long?, servicePid: Long?): Boolean =
        serverPid != null && serverPid > 0 && servicePid != null && servicePid > 0 && serverPid == servicePid
}
