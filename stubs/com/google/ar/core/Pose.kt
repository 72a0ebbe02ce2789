// Stand-in for ARCore's device service (camera + motion tracking), which no registry serves:
// a simulated phone held over a flat floor, driven by the plain fields of SimulatedDevice.
package com.google.ar.core

/** Translation plus unit quaternion (x, y, z, w); the camera looks along its own -Z. */
class Pose(private val t: FloatArray, private val q: FloatArray) {
    fun tx() = t[0]
    fun ty() = t[1]
    fun tz() = t[2]

    /** Rotates v by this pose's quaternion. */
    fun rotateVector(v: FloatArray): FloatArray {
        val (x, y, z, w) = q
        // v' = v + 2w(q x v) + 2 q x (q x v)
        val cx = y * v[2] - z * v[1]; val cy = z * v[0] - x * v[2]; val cz = x * v[1] - y * v[0]
        val ccx = y * cz - z * cy; val ccy = z * cx - x * cz; val ccz = x * cy - y * cx
        return floatArrayOf(v[0] + 2 * (w * cx + ccx), v[1] + 2 * (w * cy + ccy), v[2] + 2 * (w * cz + ccz))
    }

    /** Column-major 4x4 matrix mapping local to world. */
    fun toMatrix(m: FloatArray, off: Int) {
        for (c in 0 until 3) {
            val axis = rotateVector(FloatArray(3).also { it[c] = 1f })
            for (r in 0 until 3) m[off + c * 4 + r] = axis[r]
            m[off + c * 4 + 3] = 0f
        }
        for (r in 0 until 3) m[off + 12 + r] = t[r]
        m[off + 15] = 1f
    }
}
