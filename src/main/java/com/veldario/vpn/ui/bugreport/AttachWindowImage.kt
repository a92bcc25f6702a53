package com.veldario.vpn.ui.bugreport

import java.awt.image.BufferedImage

/**
 * Delegates to attachImage under the fixed name window.jpg.
 */
internal suspend fun attachWindowImage(draft: BugDraft, image: BufferedImage) {
    attachImage(draft, image, "window.jpg", true)
}
