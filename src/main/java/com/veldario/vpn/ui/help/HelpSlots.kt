package com.veldario.vpn.ui.help

import androidx.compose.runtime.Composable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator

// Entry composables for the help screens: general help, support and problem
// reporting. Each one opens the shared help route in its own mode.

private const val IMAGE_TYPES = "image/*"
/**
 * Computed once when this file's top-level values initialize, so a later change to
 * AppBrand.current does not update this name.
 */
private val CLIENT_NAME = AppBrand.current.nameEn + " Windows"
private const val PREVIEW_PX = 192

/** ### Entry slots — one screen, three launch modes ***/
@Composable fun HelpSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) = HelpRoute(vm, nav, HelpMode.Help)

@Composable fun SupportSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) = HelpRoute(vm, nav, HelpMode.Support)

@Composable fun ReportProblemSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) = HelpRoute(vm, nav, HelpMode.Report)
