// Launcher for running the desktop app here: it does the host's part (the backend stand-in on
// port 443 and the engine stand-in in this process), then starts the real app. Not shipped.
package stubs

fun main(args: Array<String>) {
    val backend = stubs.backend.BackendStandIn.Server(443, https = true)
    // What a seller does in the panel: one service, whose link the user then adds in the app.
    val seller = synchronized(backend.state) { backend.state.newPanelSub("wedbaz.com", 20.0, 30, "Seller 20 GB") }
    println("backend stand-in: a seller's subscription link: ${seller.url}")
    stubs.engine.EngineStandIn.install()
    com.veldario.vpn.desktop.main(args)
}
