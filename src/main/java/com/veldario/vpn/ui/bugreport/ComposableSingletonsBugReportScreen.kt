/*
 * Holds one composable lambda that draws an alert-toned HxBanner for a failed bug report, with its
 * copy from BugReportCopy, bottom spacing, a screen-reader announcement and the test tag
 * "bug_failed".
 */
package com.veldario.vpn.ui.bugreport

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone

/**
 * As an object field, the lambda is created once, and every read returns that same instance.
 */
internal object ComposableSingletonsBugReportScreen {
  // Banner shown inside AnimatedVisibility when sending the report failed.
  val failedBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
    HxBanner(title = BugReportCopy.failedTitle.text(),
        message = BugReportCopy.failedSub.text(), tone = HxTone.Alert,
        modifier = Modifier.padding(bottom = HxSpace.sm), announce = true, testTag = "bug_failed")
  }
}
