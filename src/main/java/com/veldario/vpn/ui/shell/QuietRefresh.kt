package com.veldario.vpn.ui.shell

/** onQuietRefresh: quiet in-place pull when the active subscription looks spent. */
// Quiet in-place refresh of the active subscription when it looks spent from
// local state: at most one pull per subscription per resume, and only when
// automatic pulls are allowed for it. A successful pull reloads the view model.
internal suspend fun VeldarioAppViewModel.onQuietRefresh(inputs: Triple<Boolean, String?, Boolean>) {
    val (isResumed, activeId, activeLooksSpent) = inputs
    if (isResumed && activeId != null && activeLooksSpent) {
        // This return comes before the stamp is set, so the pull can still fire later in this
        // resume once the gate lifts.
        if (benchmarkConnectedGate) return
        // Once per subscription per resume: the stamp keeps the pull from
        // re-firing while the condition persists within the same resume.
        val stamp = "$activeId@$resumeEpoch"
        if (quietRefreshStamp == stamp) return
        // Stamped before the permission check and the pull, so a disallowed or failed pull also
        // uses up this resume's one attempt.
        quietRefreshStamp = stamp
        if (!automaticPullAllowed(activeId)) return
        runCatching { repository.refreshSubscription(activeId) }
            .onSuccess { reload() }
    }
}
