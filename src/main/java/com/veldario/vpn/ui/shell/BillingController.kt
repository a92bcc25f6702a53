package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.Invoice
import com.veldario.vpn.core.model.Payment

// ── Billing routines ─────────────────────────────────────────────────────
//
// `withLocalBilling` overlays local invoices/payments onto the dashboard:
// local entries come first and duplicates are dropped by id.

internal fun DashboardState.withLocalBilling(
    localInvoices: List<Invoice>,
    localPayments: List<Payment>
): DashboardState {
    // With nothing local, the same instance is returned without copying.
    if (localInvoices.isEmpty() && localPayments.isEmpty()) return this
    // distinctBy keeps the first occurrence, so a local entry replaces a dashboard entry with the
    // same id.
    return copy(
        invoices = (localInvoices + invoices).distinctBy { it.id },
        payments = (localPayments + payments).distinctBy { it.id }
    )
}
