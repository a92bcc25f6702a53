package com.veldario.vpn.core.data

// Adapts [fetchHttpsSubscriptionBody] to the repository's subscription fetcher function type.
internal object FetchSubscriptionBodyReference : suspend (String) -> ManualSubscriptionFetch {
    /**
     * Forwards the URL unchanged; anything the fetch throws reaches the caller.
     */
    override suspend fun invoke(url: String): ManualSubscriptionFetch = fetchHttpsSubscriptionBody(url)
}
