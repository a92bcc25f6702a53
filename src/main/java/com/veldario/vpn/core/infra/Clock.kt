package com.veldario.vpn.core.infra

/** The wall clock in epoch milliseconds. */
fun currentTimeMillis(): Long = System.currentTimeMillis()
