// Launcher for running the desktop app here: it does the host's part (the backend stand-in on
// port 443 and the engine stand-in in this process), then starts the real app. Not shipped.
// Each line typed on standard input is the support team's answer to the newest report thread.
package stubs

import kotlin.concurrent.thread

fun main(args: Array<String>) {
    val backend = stubs.backend.BackendStandIn.start(443, https = true)
    // What a seller does in the panel: one service, whose link the user then adds in the app.
    val seller = synchronized(backend.state) {
        backend.state.newPanelSub("wedbaz.com", 20.0, 30, "Seller 20 GB").apply {
            announce = "Maintenance on Friday\nThe Finland route restarts at 03:00 for a few minutes."
        }
    }
    println("backend stand-in: a seller's subscription link: ${seller.url}")
    thread(isDaemon = true, name = "support-console") {
        generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
            val threadId = synchronized(backend.state) { backend.state.threads.values.maxByOrNull { it.updatedAt }?.id }
            if (threadId == null) println("support console: no report thread yet")
            else backend.answerThread(threadId, line).also { println("support console: answered $threadId") }
        }
    }
    stubs.engine.EngineStandIn.install()
    com.veldario.vpn.desktop.main(args)
}
