/*
 * Builds a support draft from form state, or null when it can't be sent. Each text field is
 * trimmed and kept only if VeldarioRedactor.redact leaves it unchanged. Operator, client app and
 * error type must also be non-blank. The screenshot passes through unchecked.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SupportAttachment
import com.veldario.vpn.core.model.SupportDraft
import com.veldario.vpn.core.network.VeldarioRedactor

private fun String.supportRequiredInput(): String? = supportOptionalInput()?.takeIf { it.isNotBlank() }

private fun String.supportOptionalInput(): String? {
    val normalized = trim()
    // Text that redaction would rewrite yields null, never the redacted form.
    return normalized.takeIf { VeldarioRedactor.redact(it) == it }
}

internal fun supportDraftForCurrentState(
    subscriptions: List<Subscription>,
    selectedSubscriptionId: String?,
    operator: String,
    clientApp: String,
    errorType: String,
    note: String,
    screenshot: SupportAttachment?,
): SupportDraft? {
    // No draft unless supportSelectedSubscription finds a subscription.
    val subscription = supportSelectedSubscription(subscriptions, selectedSubscriptionId) ?: return null
    val normalizedOperator = operator.supportRequiredInput() ?: return null
    val normalizedClientApp = clientApp.supportRequiredInput() ?: return null
    val normalizedErrorType = errorType.supportRequiredInput() ?: return null
    // A blank note is allowed, but one that redaction would change still blocks the whole draft.
    val normalizedNote = note.supportOptionalInput() ?: return null

    return SupportDraft(
        subscriptionId = subscription.id,
        cityOrOperator = normalizedOperator,
        clientApp = normalizedClientApp,
        errorType = normalizedErrorType,
        note = normalizedNote,
        screenshot = screenshot,
    )
}
