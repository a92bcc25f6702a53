/*
 * Attaches a captured window image to the draft under a fixed file name.
 */
package com.veldario.vpn.ui.bugreport

import java.awt.image.BufferedImage

internal suspend fun attachWindowImage(draft: BugDraft, image: BufferedImage) {
    draft.attachImage(image, "window.jpg", true)
}
