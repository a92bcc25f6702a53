/*
 * Holds one composable lambda, run inside an AnimatedVisibility scope, that draws the caution note
 * for a duplicate import; keeping it in an object reuses one instance.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxTone

internal object ComposableSingletonsImportFlowKt {
  val duplicateNote: @Composable() (AnimatedVisibilityScope.() -> Unit) = @Composable()
      {
        // The test tag lets UI tests find this note as import_duplicate.
        QuietNote(HxIcons.warning, text(OnboardingCopy.importDuplicate), HxTone.Caution, modifier =
            Modifier.testTag("import_duplicate"))
      }
}
