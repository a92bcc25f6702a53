/*
 * Frames newline-terminated UTF-8 text over a PipeHandle. Unread bytes live in the window [start,
 * end) of a 64 KiB buffer and survive between readLine calls, so bytes after one newline are kept
 * for the next line.
 */
package com.veldario.vpn.core.engine

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.text.Charsets.UTF_8

/** Connection over a named-pipe handle. */
class PipeConnection(private val file: PipeHandle) : EngineConnection {

    private val buffer = ByteArray(64 * 1024)
    private var start = 0
    private var end = 0

    override fun writeLine(line: String) {
        file.write((line + "\n").toByteArray(UTF_8))
    }

    /**
     * Reads one line from buffered pipe bytes, refilling the buffer as needed.
     * Returns the remaining bytes, or null, when the pipe ends.
     */
    override fun readLine(): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            if (start == end) {
                val n = file.read(buffer)
                // At end of pipe, an unterminated partial line is returned once, and the next call
                // returns null.
                if (n <= 0) return if (line.size() > 0) line.toString(UTF_8) else null
                start = 0
                end = n
            }
            // With buffer "ab\ncd", start 0 and end 5: nl is 2, "ab" is returned, start becomes 3,
            // and "cd" waits for the next call.
            val nl = (start until end).firstOrNull { buffer[it] == '\n'.code.toByte() }
            if (nl != null) {
                line.write(buffer, start, nl - start)
                start = nl + 1
                // Bytes are decoded only once the whole line is gathered, so a multibyte character
                // split across reads stays intact. A trailing CR is also dropped.
                return line.toString(UTF_8).trimEnd('\r')
            }
            line.write(buffer, start, end - start)
            start = end
            // The length is checked only after a chunk with no newline is appended.
            if (line.size() > MAX_LINE) throw IOException("engine line too long")
        }
    }

    override fun close() = file.close()

    private companion object {
        const val MAX_LINE: Int = 4 * 1024 * 1024
    }
}
