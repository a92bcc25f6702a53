/*
 * Globe states for a connection: not started, in progress, up, or failed.
 */
package com.veldario.vpn.ui.globe

enum class GlobeMode { Idle, Connecting, Connected, Failed }
