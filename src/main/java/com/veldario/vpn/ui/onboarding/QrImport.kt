package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable

import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.ScreenCapture
import com.veldario.vpn.ui.components.QrRead
import com.veldario.vpn.ui.components.ServiceImportQrDecoder

import java.io.File

/**
 * The three local QR-read sources an import panel offers (clipboard image, screen scan, image
 * file), sharing one result sink.
 */
@Stable
class QrImport(
    /** Hands a decoded result back to the owner. */
    private val onRead: (QrRead) -> Unit,
    /** Resolves the localized title for the image-file picker dialog. */
    private val pickTitle: () -> String,
) {
    /** Read a QR from the clipboard image (falling back to every screen) and hand back what it read. */
    fun scan(): Boolean {
        val clipboardImage = Clipboard.readImage()
        if (clipboardImage != null) {
            // A decoder exception counts as no code, so a bad clipboard image falls through to the
            // screen scan.
            val clipboardRead = runCatching { ServiceImportQrDecoder.read(clipboardImage) }
                .getOrDefault(QrRead.NoCode)
            if (clipboardRead != QrRead.NoCode) {
                onRead(clipboardRead)
                return true
            }
        }
        // Nothing readable on the clipboard → fall back to scanning the screen for a QR.
        val screens = ScreenCapture.allScreens()
        // False only when there is no screen to scan. After this, even a NoCode result is reported
        // and counts as success.
        if (screens.isEmpty()) return false
        val screenRead = runCatching { ServiceImportQrDecoder.readAny(screens) }
            .getOrDefault(QrRead.NoCode)
        onRead(screenRead)
        return true
    }

    /** The native file picker for a QR image file; a cancelled pick still counts as success. */
    fun pickImage(): Boolean = runCatching {
        // The return exits pickImage with true, because runCatching is inline.
        val file = FilePicker.pickImage(pickTitle()) ?: return true
        // An exception from reading or from onRead makes pickImage return false.
        onRead(readImage(file))
    }.isSuccess

    /** A drag-dropped QR image. */
    fun decodeDropped(file: File) {
        // Unlike pickImage, nothing here catches a failure, so it reaches the caller.
        onRead(readImage(file))
    }

}
