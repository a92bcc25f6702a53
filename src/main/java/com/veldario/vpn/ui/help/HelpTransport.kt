package com.veldario.vpn.ui.help

import com.veldario.vpn.core.bugreport.BugReportBody
import com.veldario.vpn.core.bugreport.SubmitResult
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.bugreport.sharedOutbox

/**
 * The delivery seam of the Help screens: how an assembled payload leaves the device.
 */
object HelpTransport {
    /**
     * Submits through the shared outbox and maps its result to a [HelpSendState].
     * Replaceable at runtime.
     */
    @Volatile
    var submitReport: suspend (Context, BugReportBody) -> HelpSendState =
        { context, body ->
            when (sharedOutbox(context).submit(body)) {
                is SubmitResult.Sent -> HelpSendState.Sent(null)
                is SubmitResult.Queued -> HelpSendState.Queued
                is SubmitResult.Failed -> HelpSendState.Failed
            }
        }
}
