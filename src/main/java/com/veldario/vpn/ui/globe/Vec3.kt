package com.veldario.vpn.ui.globe

/** A point or direction in globe space; geometry uses unit vectors. */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    fun dot(o: Vec3): Double = x * o.x + y * o.y + z * o.z
}
