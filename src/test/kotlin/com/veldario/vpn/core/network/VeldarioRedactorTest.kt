package com.veldario.vpn.core.network

import kotlin.test.Test
import kotlin.test.assertEquals

class VeldarioRedactorTest {

    @Test
    fun `credentials in log and support text are masked, plain text is kept`() {
        val cases = mapOf(
            "user@example.com" to "[redacted-email]",
            "vless://0b9e-4c1a@de.example.com:443?security=reality&pbk=abc#DE" to "vless://[redacted]",
            "import ss://YWVzOnBhc3M@1.2.3.4:8388 failed" to "import ss://[redacted] failed",
            "GET https://app.example/api?token=abc123&x=1" to "GET https://app.example/api?token=[redacted]&x=1",
            """{"session_token":"q1w2e3r4","ok":true}""" to """{"session_token":"[redacted]","ok":true}""",
            "Authorization: Bearer abcdefgh12345678" to "Authorization: Bearer [redacted]",
            "proxy https://bob:hunter2@proxy.example:8080" to "proxy https://[redacted]@proxy.example:8080",
            "card 6037-9975-9974-6212 declined" to "card [redacted-card] declined",
        )
        cases.forEach { (input, expected) -> assertEquals(expected, VeldarioRedactor.redact(input), input) }

        // Labels, ids and numbers that carry nothing secret come back as they were.
        listOf(
            "Germany 1 · Reality",
            "app_broadcast:1734355200000",
            "subscription-alert:42",
            "order 6037997599746211",
            "@WedBaZBot",
            "https://wedbaz.com/sub/abc",
        ).forEach { assertEquals(it, VeldarioRedactor.redact(it)) }
    }

    @Test
    fun `ip addresses are masked but times, versions and member references are not`() {
        assertEquals(
            "from [redacted-ip] via [redacted-ip] and [redacted-ip].",
            VeldarioRedactor.redactIps("from 10.0.0.12 via 2001:db8::1 and fe80:0:0:0:202:b3ff:fe1e:8329."),
        )
        val plain = "at 12:30:45 app 3.0.2 called Foo::bar, 999.1.1.1"
        assertEquals(plain, VeldarioRedactor.redactIps(plain))
    }
}
