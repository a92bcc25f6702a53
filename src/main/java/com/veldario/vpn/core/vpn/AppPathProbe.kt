package com.veldario.vpn.core.vpn

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * App-path probe. Sends a tiny DNS A query to the configured resolver
 * (by default the first DNS server handed to the TUN builder) and reports
 * whether the app path is working.
 *
 *  * `probeDnsOverTun`: a valid positive DNS answer ⇒ [AppPathStatus.Healthy].
 *  * Missing resolver / timeout / any socket error / non-positive reply ⇒
 *    [AppPathStatus.Unknown] — NOT `Degraded`.
 */
object AppPathProbe {
  const val DEFAULT_PROBE_HOST = "www.gstatic.com"
  const val DEFAULT_TIMEOUT_MS = 2000
  private const val DNS_PORT = 53

  fun probeDnsOverTun(
    dnsServerIp: String? = VpnTunDefaults.builderDnsServers.firstOrNull(),
    host: String = DEFAULT_PROBE_HOST,
    timeoutMs: Int = DEFAULT_TIMEOUT_MS,
  ): AppPathStatus {
    // A null or blank resolver returns Unknown without opening a socket.
    val server = dnsServerIp?.takeIf { it.isNotBlank() } ?: return AppPathStatus.Unknown
    // The low 16 bits of the clock become the DNS transaction ID, in the range 0..65535.
    val txn = System.nanoTime().toInt() and 0xFFFF
    val query = DnsWire.buildAQuery(host, txn)
    return try {
      DatagramSocket().use { sock ->
        sock.soTimeout = timeoutMs
        val addr = InetAddress.getByName(server)
        sock.send(DatagramPacket(query, query.size, addr, DNS_PORT))
        // 512 bytes is the classic UDP DNS size; a longer reply is cut to fit the buffer.
        val buf = ByteArray(512)
        val reply = DatagramPacket(buf, buf.size)
        sock.receive(reply)
        // Trim to the received length so the unused zero bytes are not parsed.
        val replyBytes = buf.copyOf(reply.length)
        if (DnsWire.isPositiveAnswer(query, replyBytes)) AppPathStatus.Healthy else AppPathStatus.Unknown
      }
    } catch (_: SocketTimeoutException) {
      AppPathStatus.Unknown
    } catch (_: Exception) {
      AppPathStatus.Unknown
    }
  }
}
