package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.veldario.vpn.ui.components.QrRead
import com.veldario.vpn.ui.components.ServiceImportQrDecoder
import java.io.File

/**
 * Returns one QrImport kept across recompositions. pickTitle defaults to "QR" and may be null.
 */
@Composable
internal fun rememberQrImport(pickTitle: String? = "QR", onRead: (QrRead) -> Unit): QrImport {
    // the remembered QrImport always reaches the latest callback and title
    val onReadState = rememberUpdatedState(onRead)
    val pickTitleState = rememberUpdatedState(pickTitle)
    // With no remember keys the QrImport is built once, so the lambdas read the state holders on
    // each call rather than capturing first values.
    return remember { QrImport({ onReadState.value(it) }, { pickTitleState.value.orEmpty() }) }
}

/**
 * Decodes a QR code in an image file and returns its link, or null when the
 * image holds no link or decoding fails.
 */
fun decodeImage(file: File): String? = (readImage(file) as? QrRead.Link)?.link

/** Like [decodeImage], but preserves a successful non-link payload. */
fun readImage(file: File): QrRead =
    runCatching { ServiceImportQrDecoder.read(file) }.getOrDefault(QrRead.NoCode)
