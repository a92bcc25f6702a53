package com.veldario.vpn.ui.globe

/**
 * The per-level alphas of a mix together with the spacing it effectively uses.
 */
class LevelMix(val alphas: FloatArray, val effectiveSpacing: Float)
