/*
 * Supplies fresh connections for both pooled engine calls and event subscriptions.
 */
package com.veldario.vpn.core.engine

interface EngineConnector {
    /**
     * An IOException thrown here surfaces to callers as EngineUnavailableException.
     */
    fun connect(): EngineConnection
}
