package com.veldario.vpn.core.supportinbox

/**
 * The surface the support chat reaches the server through. [inbox] pulls support replies for the
 * given threads; [reply] sends the user's answer. The default [live] entry points delegate to the
 * [SupportInboxClient] object.
 */
interface SupportInboxApi {
    suspend fun inbox(installId: String, threads: List<Pair<String, String>>): InboxResult
    suspend fun reply(
        installId: String,
        threadId: String,
        key: String,
        clientMsgId: String,
        text: String,
    ): ReplyResult

    companion object {
        /**
         * Stateless: each method forwards its arguments unchanged to SupportInboxClient, so all
         * behaviour, including result mapping, lives there.
         */
        private val Live: SupportInboxApi = object : SupportInboxApi {
            override suspend fun inbox(installId: String, threads: List<Pair<String, String>>): InboxResult =
                SupportInboxClient.inbox(installId, threads)

            override suspend fun reply(
                installId: String,
                threadId: String,
                key: String,
                clientMsgId: String,
                text: String,
            ): ReplyResult = SupportInboxClient.reply(installId, threadId, key, clientMsgId, text)
        }

        /**
         * Returns one shared instance; tests pass their own SupportInboxApi instead.
         */
        val live: SupportInboxApi get() = Live
    }
}
