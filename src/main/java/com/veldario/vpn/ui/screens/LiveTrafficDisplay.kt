/*
 * Groups a status string with downloaded, uploaded and total traffic text.
 */
package com.veldario.vpn.ui.screens

data class LiveTrafficDisplay(
    val status: String,
    val downloaded: String,
    val uploaded: String,
    val total: String,
)
