package com.veldario.vpn.core.vpn

/** Minimal DNS helpers (UDP wire format, RFC 1035). */
object DnsWire {
    fun buildAQuery(host: String, txnId: Int): ByteArray {
        // Empty labels are dropped, so "a.b." and "a.b" encode the same. An empty host becomes a
        // query for the root.
        val labels = host.trim().trim('.').split('.').filter { it.isNotEmpty() }
        val out = ArrayList<Byte>(16 + host.length)
        // Only the low 16 bits of txnId go on the wire.
        out += (txnId ushr 8 and 0xFF).toByte()
        out += (txnId and 0xFF).toByte()
        out += 0x01; out += 0x00            // standard query, RD=1
        out += 0x00; out += 0x01            // QDCOUNT=1
        out += 0x00; out += 0x00            // ANCOUNT=0
        out += 0x00; out += 0x00            // NSCOUNT=0
        out += 0x00; out += 0x00            // ARCOUNT=0
        for (l in labels) {
            val b = l.encodeToByteArray()
            // The top two bits of a label length byte are reserved for compression pointers, so
            // the length takes six bits.
            out += (b.size and 0x3F).toByte()
            for (x in b) out += x
        }
        out += 0x00                         // QNAME root
        out += 0x00; out += 0x01            // QTYPE=A
        out += 0x00; out += 0x01            // QCLASS=IN
        return out.toByteArray()
    }

    /** True if [response] is a NOERROR reply to [request] carrying ≥1 answer record. */
    fun isPositiveAnswer(request: ByteArray, response: ByteArray): Boolean {
        if (response.size < 12 || request.size < 4) return false
        // The reply must echo the request's transaction id.
        if (response[0] != request[0] || response[1] != request[1]) return false
        if (response[2].toInt() and 0x80 == 0) return false          // not a response
        if (response[3].toInt() and 0x0F != 0) return false          // RCODE != 0
        // ANCOUNT is big-endian in bytes 6–7. Only the count is read, and answer records are not
        // parsed.
        val an = ((response[6].toInt() and 0xFF) shl 8) or (response[7].toInt() and 0xFF)
        return an > 0
    }
}
