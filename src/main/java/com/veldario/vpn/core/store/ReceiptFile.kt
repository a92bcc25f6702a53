package com.veldario.vpn.core.store

/** A receipt file's name, MIME type and content. */
class ReceiptFile(val fileName: String, val mimeType: String, val bytes: ByteArray) {
    /**
     * Shows only type and size, so the name and bytes stay out of logs.
     */
    override fun toString(): String = "ReceiptFile($mimeType, ${bytes.size} B)"
}
