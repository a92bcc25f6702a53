package com.veldario.vpn.core.engine

import java.io.IOException

/**
 * The engine could not be reached.
 */
class EngineUnavailableException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
