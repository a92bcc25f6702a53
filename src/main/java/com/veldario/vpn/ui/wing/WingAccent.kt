package com.veldario.vpn.ui.wing

/** The colour the pose takes: the state's own, or a caution (gold) or alert (red) override. */
enum class WingAccent { State, Caution, Alert }
