/*
 * String tags for the picker root and its Persian and English choices.
 */
package com.veldario.vpn.ui.settings

object LanguagePickerTags {
    const val Root = "language_picker"
    const val Persian = "language_fa"
    const val English = "language_en"
}
