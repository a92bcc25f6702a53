package com.veldario.vpn.ui.help

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.veldario.vpn.core.model.SupportAttachment

/**
 * The mutable state of a help message being drafted and sent. Marked [Stable] so reading
 * properties in composables subscribes each reader to exactly the fields it reads.
 */
@Stable
class HelpDraft {
    /**
     * Null until a category is picked.
     */
    var category by mutableStateOf<HelpCategory?>(null)
    var note by mutableStateOf("")
    var contact by mutableStateOf("")
    /** Whether details are attached to the message. */
    var attachDetails by mutableStateOf(true)
    /** The opt-in linked subscription id; null = anonymous. */
    var subscriptionId by mutableStateOf<String?>(null)
    /** Screenshot attachment; null when none. */
    var screenshot by mutableStateOf<SupportAttachment?>(null)
    /** Its thumbnail. */
    var screenshotPreview by mutableStateOf<ImageBitmap?>(null)
    /**
     * Every new draft starts Idle.
     */
    var send by mutableStateOf<HelpSendState>(HelpSendState.Idle)

    /**
     * Resets only the message fields. attachDetails, subscriptionId and send are left untouched,
     * so opt-in choices carry over to the next message.
     */
    fun clearMessage() {
        note = ""
        contact = ""
        category = null
        screenshot = null
        screenshotPreview = null
    }
}
