package com.veldario.vpn.ui.shell

import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.design.HxIcons

/** The three tabs, in order, each with its label, icon and testTag. */
val shellTabs: List<ShellTab>
    get() = listOf(
        ShellTab(ShellRoute.CONNECT, AppCopy.tabConnect, HxIcons.connect, "tab_connect"),
        ShellTab(ShellRoute.LOCATIONS, AppCopy.tabLocations, HxIcons.locations, "tab_locations"),
        ShellTab(ShellRoute.ACCOUNT, AppCopy.tabAccount, HxIcons.account, "tab_account"),
    )
