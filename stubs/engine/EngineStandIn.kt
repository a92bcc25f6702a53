// Stand-in for the Veldario engine service: the Windows service "VeldarioCore" that runs the
// Xray cores and the TUN device, reached over the named pipe \\.\pipe\hexogate-core
// (replaces the service behind core/engine/PipeConnector.kt and WindowsPipe.kt). It answers the
// newline-delimited JSON protocol that core/engine/EngineClient.kt speaks, in memory, in this
// process. No tunnel is built: cores keep the config they were given, delay measurements are
// real TCP connections to the server that the config's proxy outbound names.
package stubs.engine

import com.veldario.vpn.core.engine.EngineClient
import com.veldario.vpn.core.engine.EngineConnector
import com.veldario.vpn.core.engine.EngineRuntime

object EngineStandIn {

    /** The one stand-in engine of this process. */
    val engine = StandInEngine()

    /** Makes every later engine call of the app go to [engine]; call it before the desktop main. */
    fun install() {
        EngineRuntime.install(EngineClient(connector()))
    }

    /** A connector whose connections are served by [engine]. */
    fun connector(engine: StandInEngine = this.engine): EngineConnector = object : EngineConnector {
        override fun connect() = InMemoryEngineConnection(engine)
    }
}
