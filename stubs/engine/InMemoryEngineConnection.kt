// Stand-in for one named-pipe connection to the engine service (replaces
// core/engine/PipeConnection.kt over WindowsPipe): each written line is a request that
// StandInEngine answers; replies and pushed events are read back line by line.
package stubs.engine

import com.veldario.vpn.core.engine.EngineConnection
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue

class InMemoryEngineConnection(private val engine: StandInEngine) : EngineConnection {

    private val incoming = LinkedBlockingQueue<String>()

    @Volatile private var closed = false

    override fun writeLine(line: String) {
        if (closed) throw IOException("engine connection closed")
        engine.handle(line, this)
    }

    override fun readLine(): String? {
        while (true) {
            if (closed && incoming.isEmpty()) return null
            val line = incoming.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS)
            if (line == CLOSE) return null
            if (line != null) return line
        }
    }

    /** Queues a line for the reader; false once the connection is closed. */
    internal fun deliver(line: String): Boolean {
        if (closed) return false
        incoming.put(line)
        return true
    }

    override fun close() {
        if (closed) return
        closed = true
        incoming.put(CLOSE)
        engine.detach(this)
    }

    private companion object {
        val CLOSE = String(charArrayOf('\u0000'))
    }
}
