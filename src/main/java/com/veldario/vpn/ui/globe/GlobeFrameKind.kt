/*
 * Framings that GlobeFraming flips between on each toggle; it starts at Exit.
 */
package com.veldario.vpn.ui.globe

enum class GlobeFrameKind { Route, Exit }
