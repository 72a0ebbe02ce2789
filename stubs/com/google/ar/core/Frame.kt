// Stand-in for ARCore's device service (camera + motion tracking), which no registry serves:
// a simulated phone held over a flat floor, driven by the plain fields of SimulatedDevice.
package com.google.ar.core

import java.nio.FloatBuffer
import kotlin.math.sqrt
import kotlin.math.tan

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }

class Camera internal constructor(val pose: Pose, private val width: Int, private val height: Int) {
    val trackingState get() = SimulatedDevice.trackingState
    val trackingFailureReason get() = SimulatedDevice.failureReason
    private val aspect get() = if (height > 0) width.toFloat() / height else 1f
    private val tanHalfFov get() = tan(Math.toRadians(SimulatedDevice.fovY / 2.0)).toFloat()

    /** The inverse of the camera pose (rigid transform: transposed rotation, negated translation). */
    fun getViewMatrix(m: FloatArray, off: Int) {
        val p = FloatArray(16); pose.toMatrix(p, 0)
        for (c in 0 until 3) for (r in 0 until 3) m[off + c * 4 + r] = p[r * 4 + c]
        for (r in 0 until 3) {
            m[off + 12 + r] = -(p[r * 4] * p[12] + p[r * 4 + 1] * p[13] + p[r * 4 + 2] * p[14])
            m[off + r * 4 + 3] = 0f
        }
        m[off + 15] = 1f
    }

    fun getProjectionMatrix(m: FloatArray, off: Int, near: Float, far: Float) {
        val f = 1f / tanHalfFov
        for (i in 0 until 16) m[off + i] = 0f
        m[off] = f / aspect; m[off + 5] = f
        m[off + 10] = (far + near) / (near - far); m[off + 11] = -1f
        m[off + 14] = 2f * far * near / (near - far)
    }

    /** Unit world-space direction of the ray through screen pixel (x, y). */
    internal fun ray(x: Float, y: Float): FloatArray {
        val nx = 2f * x / width - 1f; val ny = 1f - 2f * y / height
        val d = pose.rotateVector(floatArrayOf(nx * tanHalfFov * aspect, ny * tanHalfFov, -1f))
        val len = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        return floatArrayOf(d[0] / len, d[1] / len, d[2] / len)
    }
}

class Frame internal constructor(val camera: Camera, private val floor: Plane) {
    val lightEstimate = LightEstimate(SimulatedDevice.lightIntensity)

    private fun along(d: FloatArray, t: Float) =
        Pose(floatArrayOf(camera.pose.tx() + d[0] * t, camera.pose.ty() + d[1] * t, camera.pose.tz() + d[2] * t), floatArrayOf(0f, 0f, 0f, 1f))

    /** The ray through (x, y) meets the floor y = 0 in front of the camera: one hit, or none. */
    fun hitTest(x: Float, y: Float): List<HitResult> {
        if (camera.trackingState != TrackingState.TRACKING) return emptyList()
        val d = camera.ray(x, y)
        val t = -camera.pose.ty() / d[1]
        if (d[1] == 0f || t <= 0f) return emptyList()
        return listOf(HitResult(along(d, t), t, floor))
    }

    /** A point approximateDistance metres along the ray through (x, y), tracked in screen space. */
    fun hitTestInstantPlacement(x: Float, y: Float, approximateDistance: Float): List<HitResult> {
        if (camera.trackingState != TrackingState.TRACKING) return emptyList()
        val point = InstantPlacementPoint(InstantPlacementPoint.TrackingMethod.SCREENSPACE_WITH_APPROXIMATE_DISTANCE)
        return listOf(HitResult(along(camera.ray(x, y), approximateDistance), approximateDistance, point))
    }

    /** Maps normalized device coordinates (x, y) to texture coordinates ((x+1)/2, (1-y)/2). */
    fun transformCoordinates2d(inType: Coordinates2d, input: FloatBuffer, outType: Coordinates2d, output: FloatBuffer) {
        require(inType == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES && outType == Coordinates2d.TEXTURE_NORMALIZED)
        while (input.remaining() >= 2) {
            output.put((input.get() + 1f) / 2f); output.put((1f - input.get()) / 2f)
        }
    }
}
