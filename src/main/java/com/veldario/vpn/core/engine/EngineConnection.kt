package com.veldario.vpn.core.engine

import java.io.Closeable

/**
 * Used by one thread at a time; failures should surface as IOException.
 */
interface EngineConnection : Closeable {
    fun writeLine(line: String)
    /** The next newline-terminated line, or null at end of stream. */
    fun readLine(): String?
}
