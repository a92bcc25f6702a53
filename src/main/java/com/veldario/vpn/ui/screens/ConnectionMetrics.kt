/*
 * Holds ping, download and upload readings, each split into separate value and unit strings.
 */
package com.veldario.vpn.ui.screens

data class ConnectionMetrics(
    val pingValue: String,
    val pingUnit: String,
    val downloadValue: String,
    val downloadUnit: String,
    val uploadValue: String,
    val uploadUnit: String,
)
