/*
 * Holds a support-request file in memory; equality and hashing follow the byte contents, while
 * toString shows only presence flags and the size.
 */
package com.veldario.vpn.core.model

data class SupportAttachment(
    val label: String,
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray
) {
    val sizeBytes: Int = bytes.size

    /**
     * Data-class equality would compare the array by reference, so its contents are compared
     * explicitly.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SupportAttachment) return false
        return label == other.label &&
            fileName == other.fileName &&
            mimeType == other.mimeType &&
            bytes.contentEquals(other.bytes)
    }

    /**
     * Uses contentHashCode to stay consistent with equals.
     */
    override fun hashCode(): Int {
        var result = label.hashCode()
        result = 31 * result + fileName.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + bytes.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "SupportAttachment(" +
            "labelPresent=${label.isNotBlank()}, " +
            "fileNamePresent=${fileName.isNotBlank()}, " +
            "mimeTypePresent=${mimeType.isNotBlank()}, " +
            "sizeBytes=$sizeBytes)"
    }
}
