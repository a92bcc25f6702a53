/*
 * Holds the invoices, payments and payment instructions gained in this session as Compose state,
 * and runs three server actions: creating a renewal invoice, uploading a payment receipt and
 * fetching payment card instructions. Each action first checks walletReceiptEnabled and the
 * account's permission, and reports a refusal through the snackbar. It then calls the repository
 * inside scope and merges the result into the local lists. A receipt upload takes two calls in
 * order: requestReceiptUpload stores the payment id and emits PickReceipt, then onReceiptPicked
 * uses that id and clears it. withLocalBilling lays the local lists over the dashboard, so lookups
 * also see entries made in this session.
 */
package com.veldario.vpn.ui.shell

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.data.readReceiptAttachment
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.Invoice
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.screens.canRenewForAccount
import com.veldario.vpn.ui.screens.canUploadReceiptForAccount
import com.veldario.vpn.ui.screens.invoiceIdLabel
import com.veldario.vpn.ui.screens.languageAwareText
import com.veldario.vpn.ui.screens.paymentInstructionsPaymentForAccount
import com.veldario.vpn.ui.screens.paymentStatusLabel
import com.veldario.vpn.ui.screens.pendingReceiptPaymentForAccount
import com.veldario.vpn.ui.screens.uiSafeErrorMessage
import com.veldario.vpn.ui.screens.walletReceiptDisabledMessage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Stable
class BillingController(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val repository: VeldarioRepository,
    private val snackbar: SnackbarHostState,
    private val languageTag: () -> String,
    private val dashboard: () -> DashboardState?,
    private val accountBlockReason: () -> String?,
    private val emit: (AppEvent) -> Unit,
    private val navigate: (AppDestination) -> Unit,
    val walletReceiptEnabled: Boolean,
) {
    /**
     * Newest entries come first. Each success prepends its result, and distinctBy keeps the first
     * match, so the fresh entry replaces an older one with the same id: [B(id=1)] + [A(id=1), C]
     * gives [B, C].
     */
    var localInvoices by mutableStateOf<List<Invoice>>(emptyList())
        private set
    var localPayments by mutableStateOf<List<Payment>>(emptyList())
        private set
    var paymentInstructionsById by mutableStateOf<Map<String, PaymentInstructions>>(emptyMap())
        private set
    /**
     * This is a plain field, not Compose state. Only requestReceiptUpload sets it, and
     * onReceiptPicked and reset clear it.
     */
    private var pendingReceiptPaymentId: String? = null
    /**
     * Unlike the fields above, its setter is public. Nothing in this class reads it.
     */
    var walletRenewSubscriptionId by mutableStateOf<String?>(null)

    /**
     * walletRenewSubscriptionId is left as it is.
     */
    fun reset() {
        localInvoices = emptyList()
        localPayments = emptyList()
        paymentInstructionsById = emptyMap()
        pendingReceiptPaymentId = null
    }

    fun createRenewalInvoice(subscription: Subscription, openWallet: Boolean) {
        val language = languageTag()
        // Without a dashboard or a user, the call returns silently before any message is shown.
        val state = dashboard() ?: return
        val account = state.user ?: return
        if (!walletReceiptEnabled) {
            scope.launch { snackbar.showSnackbar(walletReceiptDisabledMessage(language)) }
            return
        }
        if (!canRenewForAccount(account, subscription)) {
            scope.launch {
                snackbar.showSnackbar(accountBlockReason() ?: languageAwareText(language, "تمدید این سرویس در دسترس نیست", "Renewal is not available for this service"))
            }
            return
        }
        scope.launch {
            runCatching { repository.createInvoice(subscription.id) }
                .onSuccess { result ->
                    localInvoices = (listOf(result.invoice) + localInvoices).distinctBy(Invoice::id)
                    result.payment?.let { payment -> localPayments = (listOf(payment) + localPayments).distinctBy(Payment::id) }
                    // Navigation runs before the snackbar, because showSnackbar suspends until the
                    // snackbar is dismissed.
                    if (openWallet) navigate(AppDestination.Wallet)
                    snackbar.showSnackbar(
                        languageAwareText(language, "فاکتور تمدید ${invoiceIdLabel(result.invoice)} آماده شد", "Renewal invoice ${invoiceIdLabel(result.invoice)} is ready"),
                    )
                }
                .onFailure { error ->
                    snackbar.showSnackbar(uiSafeErrorMessage(error, languageAwareText(language, "ساخت فاکتور تمدید ناموفق بود", "Renewal invoice creation failed")))
                }
        }
    }

    fun requestReceiptUpload(payment: Payment) {
        val account = dashboard()?.user ?: return
        if (!walletReceiptEnabled) {
            scope.launch { snackbar.showSnackbar(walletReceiptDisabledMessage(languageTag())) }
            return
        }
        // If the account cannot upload for this payment, nothing happens and no message is shown.
        if (canUploadReceiptForAccount(account, payment)) {
            pendingReceiptPaymentId = payment.id
            emit(AppEvent.PickReceipt)
        }
    }

    fun onReceiptPicked(file: File?) {
        // The pending id is cleared even when the feature is off, so a stale id cannot reach a
        // later pick.
        if (!walletReceiptEnabled) {
            pendingReceiptPaymentId = null
            return
        }
        val paymentId = pendingReceiptPaymentId
        // The merged state is used so that a payment created in this session can still be matched.
        val activeState = dashboard()?.let { it.withLocalBilling(localInvoices, localPayments) }
        val target = activeState?.let { pendingReceiptPaymentForAccount(it.user, it.payments, paymentId) }
        // The id is cleared before the null checks. A cancelled pick (null file) or an unmatched
        // id therefore ends the request, and another upload needs a new requestReceiptUpload.
        pendingReceiptPaymentId = null
        if (file == null || target == null) return
        val language = languageTag()
        scope.launch {
            runCatching {
                // Reading the file happens inside runCatching, so a read error shows the "Receipt
                // upload failed" snackbar.
                val attachment = readReceiptAttachment(file, "windows-receipt")
                repository.uploadReceipt(target.id, attachment)
            }
                .onSuccess { payment ->
                    localPayments = (listOf(payment) + localPayments).distinctBy(Payment::id)
                    snackbar.showSnackbar(
                        languageAwareText(language, "رسید ثبت شد: ${paymentStatusLabel(payment.status, "fa")}", "Receipt uploaded: ${paymentStatusLabel(payment.status, "en")}"),
                    )
                }
                .onFailure { error ->
                    snackbar.showSnackbar(uiSafeErrorMessage(error, languageAwareText(language, "ثبت رسید ناموفق بود", "Receipt upload failed")))
                }
        }
    }

    fun loadPaymentInstructions(payment: Payment) {
        val language = languageTag()
        // Unlike the other actions, a missing dashboard returns here before the disabled check.
        val activeState = dashboard()?.let { it.withLocalBilling(localInvoices, localPayments) } ?: return
        if (!walletReceiptEnabled) {
            scope.launch { snackbar.showSnackbar(walletReceiptDisabledMessage(language)) }
            return
        }
        val target = paymentInstructionsPaymentForAccount(activeState.user, activeState.payments, payment.id)
        if (target == null) {
            scope.launch {
                snackbar.showSnackbar(accountBlockReason() ?: languageAwareText(language, "دریافت کارت پرداخت در دسترس نیست", "Payment card instructions are not available"))
            }
            return
        }
        scope.launch {
            runCatching { repository.paymentInstructions(target.id) }
                .onSuccess { instructions ->
                    localPayments = (listOf(instructions.payment) + localPayments).distinctBy(Payment::id)
                    // The entry is keyed by the id of the payment the server returned, so loading
                    // the same payment again replaces its entry.
                    paymentInstructionsById = paymentInstructionsById + (instructions.payment.id to instructions)
                    snackbar.showSnackbar(languageAwareText(language, "اطلاعات کارت پرداخت آماده شد", "Payment card instructions are ready"))
                }
                .onFailure { error ->
                    snackbar.showSnackbar(uiSafeErrorMessage(error, languageAwareText(language, "دریافت کارت پرداخت ناموفق بود", "Payment card instructions failed")))
                }
        }
    }
}

// ── Billing routines ─────────────────────────────────────────────────────
//
// `withLocalBilling` overlays local invoices/payments onto the dashboard:
// local entries come first and duplicates are dropped by id.

internal fun DashboardState.withLocalBilling(
    localInvoices: List<Invoice>,
    localPayments: List<Payment>
): DashboardState {
    // With nothing local, the same instance is returned and no copy is made.
    if (localInvoices.isEmpty() && localPayments.isEmpty()) return this
    // Local entries go first, so distinctBy keeps the local version over the dashboard's entry
    // with the same id.
    return copy(
        invoices = (localInvoices + invoices).distinctBy { it.id },
        payments = (localPayments + payments).distinctBy { it.id }
    )
}
