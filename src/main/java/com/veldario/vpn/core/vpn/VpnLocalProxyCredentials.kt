package com.veldario.vpn.core.vpn

import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64

/**
 * Per-session local-proxy credentials generator.
 *
 * The random source and port probe are injected. Port probing is best-effort: if
 * every probe fails it falls back to a system-assigned free port.
 */
internal object VpnLocalProxyCredentials {
  const val LOOPBACK = "127.0.0.1"

  const val MIN_PORT = 20000
  const val MAX_PORT = 60000

  /** Random ports to try before letting the OS assign one. */
  const val PORT_ATTEMPTS = 16

  /**
   * 18 bytes Base64-encode to exactly 24 characters (18 / 3 * 4), so dropping padding loses
   * nothing.
   */
  private const val SECRET_BYTES = 18 // -> 24 URL-safe chars

  /**
   * Generates a fresh [LocalProxyInfo] for one managed session.
   *
   * @param random entropy source.
   * @param portFree returns whether a loopback port can be bound right now.
   */
  fun generate(
    random: SecureRandom = SecureRandom(),
    portFree: (Int) -> Boolean = ::loopbackPortFree,
  ): LocalProxyInfo {
    // The +1 makes MAX_PORT inclusive: nextInt(40001) yields offsets 0..40000, so ports run
    // 20000..60000.
    val span = MAX_PORT - MIN_PORT + 1
    // A free port is only a snapshot and can be taken before the proxy binds it. If all 16 picks
    // fail, an OS-assigned port is used, then an unchecked random one.
    val port = (1..PORT_ATTEMPTS)
      .asSequence()
      .map { MIN_PORT + random.nextInt(span) }
      .firstOrNull { portFree(it) }
      ?: systemAssignedPort()
      ?: (MIN_PORT + random.nextInt(span)) // last resort
    return LocalProxyInfo(
      host = LOOPBACK,
      port = port,
      user = token(random),
      pass = token(random),
    )
  }

  /** True when [port] can be bound on the loopback interface right now. */
  fun loopbackPortFree(port: Int): Boolean =
    runCatching {
      // The socket is closed at once, so success only means the bind worked at that moment.
      ServerSocket(port, 1, InetAddress.getByName(LOOPBACK)).close()
    }.isSuccess

  /** Asks the kernel for any free loopback port. */
  private fun systemAssignedPort(): Int? =
    runCatching {
      ServerSocket(0, 1, InetAddress.getByName(LOOPBACK)).use { it.localPort }
    }.getOrNull()

  private fun token(random: SecureRandom): String {
    val buf = ByteArray(SECRET_BYTES)
    random.nextBytes(buf)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(buf)
  }
}
