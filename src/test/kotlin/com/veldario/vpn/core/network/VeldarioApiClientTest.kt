package com.veldario.vpn.core.network

import com.veldario.vpn.core.security.MobileAuthTokenShape
import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonArray
import stubs.backend.BackendStandIn
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class VeldarioApiClientTest {
    private val server = BackendStandIn.Server(0, false)
    private val base = "http://127.0.0.1:${server.port}"
    private var token: String? = null
    private val api = VeldarioApiClient({ token }, baseUrl = base)

    @AfterTest
    fun stop() = server.close()

    private suspend fun signIn() {
        assertTrue(api.requestEmailMagicLink("user@example.com").accepted)
        val link = server.state.emailLinks.keys.single()
        token = api.verifyEmailSession(link).sessionToken
    }

    /** A subscription the panel issued, as the store or the gift hands it out. */
    private fun panelUrl() = server.state.newPanelSub("wedbaz.com", 50.0, 30, "Plan").url

    @Test
    fun signInAndOut() = runTest {
        signIn()
        assertTrue(MobileAuthTokenShape.looksLikeMobileSessionToken(token!!))
        assertEquals("user@example.com", api.me().user.linkedEmail)
        assertTrue(api.revokeMobileSession().revoked)
        // The revoked token is refused; the client reports it as a credential failure.
        val error = assertFailsWith<ClientRequestException> { api.me() }
        assertTrue(error.isMobileSessionCredentialFailure())
    }

    @Test
    fun malformedStoredTokenFailsBeforeAnyRequest() = runTest {
        token = "short"
        val error = assertFailsWith<IllegalArgumentException> { api.subscriptions() }
        assertTrue(error.isMobileSessionCredentialFailure())
    }

    @Test
    fun importRefreshAndStopSubscription() = runTest {
        signIn()
        val url = panelUrl()
        val imported = api.importSubscription(url, " Home ", transferConsent = true)
        val id = imported.subscription!!.id.toString()
        assertEquals(url, api.subscriptions().subscriptions.single().subscriptionUrl)
        assertEquals("Home", imported.subscription!!.nickname)
        assertEquals(id, api.refreshSubscription(id).subscription!!.id.toString())
        assertEquals("disabled", api.stopSubscription(id).subscription!!.status)
        assertEquals("disabled", api.subscription(id).subscription.status)
    }

    @Test
    fun importRejectsLinkThatIsNoSubscription() = runTest {
        signIn()
        assertFailsWith<IllegalArgumentException> {
            api.importSubscription("https://elsewhere.example/profile/abc", null, transferConsent = true)
        }
    }

    @Test
    fun vpnProfileOfOwnSubscription() = runTest {
        signIn()
        val id = api.importSubscription(panelUrl(), null, true).subscription!!.id.toString()
        val profile = api.vpnProfile(id).profile
        assertEquals(id, profile.subscriptionId.toString())
        assertTrue(profile.rawConfig!!.startsWith("vless://"))
    }

    @Test
    fun notificationsWithReadState() = runTest {
        signIn()
        api.importSubscription(panelUrl(), null, true)
        val item = api.notifications("management", 20).items.single()
        assertEquals(listOf(item.id), api.updateNotificationReadState(notificationIds = listOf(item.id)).readIds)
        assertEquals("read", api.notifications().items.single().status)
        assertEquals(emptyList(), api.updateNotificationReadState(notificationIds = listOf(item.id), read = false).readIds)
    }

    @Test
    fun supportTicketAndReply() = runTest {
        signIn()
        val ticket = api.createSupportTicket(SupportTicketCreateRequest("1", "Tehran", "desktop", "cant_connect", "slow")).ticket
        val thread = api.replySupportTicket(ticket.id.toString(), "still slow")
        assertEquals(ticket.id, thread.ticket.id)
        assertEquals(2, api.supportTicketThread(ticket.id.toString()).thread.getValue("events").jsonArray.size)
    }
}
