/*
 * String tags for the share-app row; the sheet, QR and copy tags each append a suffix to the row
 * tag.
 */
package com.veldario.vpn.ui.about

object ShareAppTags {
    const val Row = "about_share_app"
    const val Sheet = "${Row}_sheet"
    const val Qr = "${Row}_qr"
    const val Copy = "${Row}_copy"
}
