/*
 * Holds the editable state of the bug-report form as Compose snapshot state, so UI that reads
 * these fields recomposes when they change. reset() returns the form fields to their starting
 * values, calls clearShot() to drop the screenshot fields, and assigns a new random reportId.
 */
package com.veldario.vpn.ui.bugreport

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.veldario.vpn.core.bugreport.BugCategory
import java.awt.image.BufferedImage
import java.util.UUID

/** Состояние черновика формы «Сообщить о проблеме»; reset() возвращает его к исходным значениям
 *  с новым reportId. */
@Stable
class BugDraft {
    var category by mutableStateOf<BugCategory?>(BugCategory.CantConnect)
    var message by mutableStateOf("")
    var attach by mutableStateOf(true)
    var shotJpeg by mutableStateOf<ByteArray?>(null)
    var shotLabel by mutableStateOf("")
    var shotPreview by mutableStateOf<ImageBitmap?>(null)
    var shotFromWindow by mutableStateOf(false)
    var windowCapture by mutableStateOf<BufferedImage?>(null)
    var send by mutableStateOf<BugSendState>(BugSendState.Idle)
    /**
     * queuedId, reportId and watching are plain fields rather than state, so writing to them does
     * not trigger recomposition.
     */
    var queuedId: String? = null
    var reportId: String = UUID.randomUUID().toString()
    var refCopied by mutableStateOf(false)
    var watching = false

    fun clearShot() {
        // Leaves attach and windowCapture untouched, so the attach choice and any captured window
        // image remain after the shot is cleared.
        shotJpeg = null; shotLabel = ""; shotPreview = null; shotFromWindow = false
    }

    fun reset() {
        category = BugCategory.CantConnect; message = ""; attach = true
        clearShot()
        send = BugSendState.Idle; queuedId = null; refCopied = false
        reportId = UUID.randomUUID().toString()
    }
}
