package com.veldario.vpn.ui.locations

/** Speed test state of one row. */
enum class SpeedRowState { Waiting, Testing, Done, Unreachable, NotReached }
