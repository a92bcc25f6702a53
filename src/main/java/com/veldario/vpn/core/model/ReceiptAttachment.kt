package com.veldario.vpn.core.model

/** A payment receipt image: the same label, name, type and bytes as a [SupportAttachment]. */
typealias ReceiptAttachment = SupportAttachment
