package com.veldario.vpn.ui.store

import java.io.File

suspend fun attachPickedReceipt(picked: File, store: StoreController) {
    // A null result means the file isn't a readable receipt.
    val receipt = readStoreReceipt(picked)
    when {
        // A picked file that can't be read as a receipt is reported, not ignored.
        receipt == null -> store.receiptUnreadable()
        else -> store.uploadReceipt(receipt)
    }
}
