package com.veldario.vpn.core.engine

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class PipeConnectionTest {

    /** Hands out [chunks] one read at a time, as a pipe delivers bytes in pieces. */
    private class ChunkedHandle(private val chunks: List<ByteArray>) : PipeHandle {
        private var next = 0
        val written = ByteArrayOutputStream()
        override val serverProcessId: Long? = null
        override fun read(buffer: ByteArray): Int {
            if (next == chunks.size) return -1
            val chunk = chunks[next++]
            chunk.copyInto(buffer)
            return chunk.size
        }
        override fun write(bytes: ByteArray) = written.writeBytes(bytes)
        override fun close() = Unit
    }

    @Test
    fun `lines split across reads come back whole, CR stripped, partial tail once`() {
        val text = "{\"id\":1}\r\n{\"event\":\"network\",\"data\":{\"name\":\"ایران\"}}\n{\"id\":2"
        val bytes = text.toByteArray()
        // Cut inside the multi-byte Persian letters, so a character spans two reads.
        val cut = text.indexOf('ا') + 3
        val handle = ChunkedHandle(listOf(bytes.copyOfRange(0, 5), bytes.copyOfRange(5, cut), bytes.copyOfRange(cut, bytes.size)))
        val connection = PipeConnection(handle)

        assertEquals("{\"id\":1}", connection.readLine())
        assertEquals("{\"event\":\"network\",\"data\":{\"name\":\"ایران\"}}", connection.readLine())
        assertEquals("{\"id\":2", connection.readLine())
        assertNull(connection.readLine())

        connection.writeLine("{\"id\":3,\"method\":\"hello\",\"params\":{}}")
        assertEquals("{\"id\":3,\"method\":\"hello\",\"params\":{}}\n", handle.written.toString(Charsets.UTF_8))
    }

    @Test
    fun `a line past the limit fails`() {
        val chunk = ByteArray(64 * 1024) { 'a'.code.toByte() }
        val connection = PipeConnection(ChunkedHandle(List(66) { chunk }))
        assertFailsWith<IOException> { connection.readLine() }
    }
}
