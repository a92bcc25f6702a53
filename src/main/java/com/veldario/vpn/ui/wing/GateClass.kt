package com.veldario.vpn.ui.wing

/** Family the state belongs to. Drives the beats. */
enum class GateClass { Rest, Busy, Open, Closing }
