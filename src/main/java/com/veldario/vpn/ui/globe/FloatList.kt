/*
 * Packs x,y,z triples as floats into a doubling array; toArray copies out only the filled part.
 */
package com.veldario.vpn.ui.globe

/**
 * Growable float buffer of packed x,y,z triples.
 */
internal class FloatList {
    private var a = FloatArray(4096)
    private var n = 0
    fun add(x: Double, y: Double, z: Double) {
        // Room for all three floats is checked before any is written.
        if (n + 3 > a.size) a = a.copyOf(a.size * 2)
        a[n++] = x.toFloat(); a[n++] = y.toFloat(); a[n++] = z.toFloat()
    }
    fun toArray(): FloatArray = a.copyOf(n)
}
