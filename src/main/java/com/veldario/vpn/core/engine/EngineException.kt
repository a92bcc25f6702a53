package com.veldario.vpn.core.engine

import java.io.IOException

/** A failed engine response carrying its error code. */
class EngineException(val code: String, message: String) : IOException("$code: $message")
