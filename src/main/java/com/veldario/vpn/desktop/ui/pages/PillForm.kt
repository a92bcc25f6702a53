package com.veldario.vpn.desktop.ui.pages

/** How a status pill presents. */
private enum class PillForm { Full, Label, Compact }
