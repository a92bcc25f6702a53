package com.veldario.vpn.core.engine

import java.io.IOException

/**
 * Opening the pipe failed because no pipe instance was free.
 */
class PipeBusyException(message: String) : IOException(message)
