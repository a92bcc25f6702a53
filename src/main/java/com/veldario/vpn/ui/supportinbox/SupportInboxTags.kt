package com.veldario.vpn.ui.supportinbox

/** Stable test tags. The row id is suffixed so a test can address one conversation directly. */
object SupportInboxTags {
    const val List = "support_inbox_list"
    const val Empty = "support_inbox_empty"
    const val Row = "support_inbox_row"
    /**
     * row("42") gives "support_inbox_row_42"; unread tags use a separate prefix.
     */
    fun row(id: String): String = "${Row}_$id"
    fun unread(id: String): String = "support_inbox_unread_$id"
}
