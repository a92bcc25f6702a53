/*
 * Polls the support inbox for every stored thread and ships queued replies, with all lasting state
 * kept in the store. poll prunes the store and flushes the outbox first. It then sends id/key
 * pairs for each chunk to the api and merges the answers into the store. notify fires once per
 * thread that merge reports with fresh messages.
 */
package com.veldario.vpn.core.supportinbox

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class SupportInboxSync(
    private val store: SupportInboxStore,
    private val api: SupportInboxApi,
    private val installId: suspend () -> String,
    private val notify: (StoredThread, List<StoredMessage>) -> Unit = { _, _ -> },
    private val openThreadId: () -> String? = { null }
) {

    enum class PollOutcome { Polled, Skipped, RateLimited, Failed, NoThreads }

    suspend fun poll(background: Boolean = false): PollOutcome {
        store.prune()
        // Ship anything unsent before the inbox read.
        flushReplies()

        val threads = store.state().threads
        if (threads.isEmpty()) return PollOutcome.NoThreads
        // Foreground polls need only mayPoll, but background polls also need pollDue.
        if (!store.mayPoll() || (background && !store.pollDue())) return PollOutcome.Skipped

        val inst = installId()
        var failed = false
        var limited = false
        // Threads are polled in chunks of 20; a failed chunk does not stop the rest.
        threads.chunked(SupportInboxRules.MAX_THREADS_PER_CALL).forEach { chunk ->
            if (limited) return@forEach
            // The currently open thread id goes to merge on every chunk, so later chunks see an
            // up-to-date value.
            when (val res = api.inbox(inst, chunk.map { it.id to it.key })) {
                is InboxResult.Ok -> store.merge(res.threads, res.pollAfterS, openThreadId())
                    .forEach { (thread, fresh) -> notify(thread, fresh) }
                is InboxResult.RateLimited -> {
                    store.onRateLimited(res.retryAfterS)
                    limited = true
                }
                is InboxResult.RetryLater -> {
                    store.onPollFailed()
                    failed = true
                }
            }
        }
        // A rate limit outranks a failure: a first chunk that asks to retry later, followed by a
        // rate-limited chunk, yields RateLimited.
        return when {
            limited -> PollOutcome.RateLimited
            failed -> PollOutcome.Failed
            else -> PollOutcome.Polled
        }
    }

    /**
     * Ship the due entries of the outbox. On a rate limit, stop and return
     * the results gathered so far.
     */
    suspend fun flushReplies(
        force: Boolean = false,
        only: String? = null
    ): Map<String, ReplyResult> {
        val results = mutableMapOf<String, ReplyResult>()
        val due = store.dueReplies(force, only)
        if (due.isEmpty()) return results
        val inst = installId()
        for (pending in due) {
            // A reply whose thread is no longer stored gets no api call and no entry in results.
            val thread = store.thread(pending.threadId) ?: continue
            val result = api.reply(inst, thread.id, thread.key, pending.clientMsgId, pending.text)
            store.applyReply(pending.clientMsgId, result)
            results[pending.clientMsgId] = result
            // The rate-limited result is still recorded, but no later due entry is tried in this
            // call.
            if (result is ReplyResult.RateLimited) break
        }
        return results
    }

}
