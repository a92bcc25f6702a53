/*
 * Keeps the import sheet's node tags as fixed strings, so the sheet and its tests refer to the
 * same values and never drift apart through separate spellings.
 */
package com.veldario.vpn.ui.onboarding

/**
 * Surface tags the import sheet exposes; tests find these nodes by exactly
 * these strings.
 */
object ImportSheetTags {
    /**
     * Each const val is a compile-time constant, so its text is inlined wherever it is used.
     */
    const val Link = "import_link"
    const val Paste = "import_paste"
    const val Scan = "import_scan"
    const val Gallery = "import_gallery"
    const val Preview = "import_preview"
    const val PreviewUnavailable = "import_preview_unavailable"
    const val Duplicate = "import_duplicate"
    const val NicknameToggle = "import_nickname_toggle"
    const val Nickname = "import_nickname"
    const val Add = "import_add"
    const val Added = "import_added"
    const val Failure = "import_failure"
    const val Source = "import_source"
    /**
     * Screen is the only tag without the import_ prefix.
     */
    const val Screen = "screen_add"
    const val Back = "import_back"
    const val PasteWell = "import_paste_well"
    const val ChosenLink = "import_link_chosen"
    const val Continue = "import_continue"
    const val ChangeLink = "import_change_link"
    const val Help = "import_help"
    const val OpenBot = "import_open_bot"
    const val ClipboardEmpty = "import_clipboard_empty"
}
