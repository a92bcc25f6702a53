// Launcher for running the desktop app here: it does the host's part (the backend stand-in on
// port 443 and the engine stand-in in this process), then starts the real app. Not shipped.
package stubs

fun main(args: Array<String>) {
    stubs.backend.BackendStandIn.start(443, https = true)
    stubs.engine.EngineStandIn.install()
    com.veldario.vpn.desktop.main(args)
}
