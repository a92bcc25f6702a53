/*
 * Holds fixed test-tag strings for help screen elements, plus three builders that derive per-item
 * tags from a category, service id or ticket id.
 */
package com.veldario.vpn.ui.help

/** Test tags for the help screens. */
object HelpTags {
    const val ShowTour = "help_show_tour"
    const val SupportInbox = "help_support_inbox"
    const val SupportInboxUnread = "help_support_inbox_unread"

    const val Context = "help_context"
    const val Attach = "help_attach"
    const val Note = "help_note"
    const val Contact = "help_contact"
    const val AddScreenshot = "help_add_screenshot"
    const val Screenshot = "help_screenshot"
    const val RemoveScreenshot = "help_remove_screenshot"
    const val Send = "help_send"
    const val Sent = "help_sent"
    const val Queued = "help_queued"
    const val Failed = "help_failed"
    const val OpenConversation = "help_open_conversation"
    const val WriteAnother = "help_write_another"
    const val Messages = "help_messages"
    const val MessagesEmpty = "help_messages_empty"
    const val SeeAll = "help_see_all"
    const val Bundle = "help_bundle"
    const val Telegram = "help_telegram"
    /**
     * The enum constant name is lowercased, so a constant named Account would yield
     * help_category_account.
     */
    fun category(category: HelpCategory) = "help_category_${category.name.lowercase()}"
    /**
     * Ids are inserted unchanged, so service id abc gives help_service_abc and distinct ids give
     * distinct tags.
     */
    fun service(id: String) = "help_service_$id"
    fun ticket(id: String) = "help_ticket_$id"
}
