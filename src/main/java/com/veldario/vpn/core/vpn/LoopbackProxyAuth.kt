package com.veldario.vpn.core.vpn

import java.net.Authenticator
import java.net.PasswordAuthentication
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Loopback SOCKS credentials.
 *
 * Each registration gets a fresh random token pair, keyed by the loopback port, which a
 * process-wide [Authenticator] hands out for SOCKS challenges from loopback hosts.
 * No credential is persisted.
 */
internal object LoopbackProxyAuth {
    data class Credentials(val user: String, val pass: String)

    /**
     * Concurrent map because the Authenticator reads it on the challenging thread while
     * registrations change it.
     */
    private val byPort = ConcurrentHashMap<Int, Credentials>()
    private val random = SecureRandom()
    @Volatile private var installed = false

    fun register(port: Int): Credentials {
        ensureInstalled()
        val credentials = Credentials(user = token(12), pass = token(24))
        // Registering a port again replaces its credentials, so the earlier pair stops being
        // answered.
        byPort[port] = credentials
        return credentials
    }

    fun unregister(port: Int) {
        byPort.remove(port)
    }

    private fun token(length: Int): String {
        // The alphabet drops l, I, O, 0 and 1 and has 57 symbols: 24 characters give about 140
        // bits, 12 about 70.
        val alphabet = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return buildString { repeat(length) { append(alphabet[random.nextInt(alphabet.length)]) } }
    }

    @Synchronized
    private fun ensureInstalled() {
        if (installed) return
        // Answer only loopback authentication challenges whose protocol identifies a SOCKS
        // challenge; all other protocols and every non-loopback host are denied.
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                val loopback = requestingHost == "127.0.0.1" ||
                    requestingHost == "localhost" ||
                    requestingSite?.isLoopbackAddress == true
                val socks = requestingProtocol?.startsWith("SOCKS", ignoreCase = true) == true
                if (!loopback || !socks) return null
                // A port with no registration gets null, so unregister ends authentication for
                // that port.
                val credentials = byPort[requestingPort] ?: return null
                return PasswordAuthentication(credentials.user, credentials.pass.toCharArray())
            }
        })
        installed = true
    }
}
