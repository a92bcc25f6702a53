package com.veldario.vpn.core.engine

import java.io.Closeable

/** Minimal transport over an opened named pipe. */
interface PipeHandle : Closeable {

    /** The server process ID of the pipe, or null if unavailable. */
    val serverProcessId: Long?

    /** Reads bytes into [buffer] and returns the count. */
    fun read(buffer: ByteArray): Int

    /** Writes [bytes] to the pipe. */
    fun write(bytes: ByteArray)
}
