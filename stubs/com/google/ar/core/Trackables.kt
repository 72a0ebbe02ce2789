// Stand-in for ARCore's device service (camera + motion tracking), which no registry serves:
// a simulated phone held over a flat floor, driven by the plain fields of SimulatedDevice.
package com.google.ar.core

import kotlin.math.abs

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason { NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE }

interface Trackable { val trackingState: TrackingState }

/** The one floor plane at y = 0, a square of SimulatedDevice.floorHalfSize around the origin. */
class Plane internal constructor() : Trackable {
    override val trackingState get() = SimulatedDevice.trackingState
    val subsumedBy: Plane? get() = null
    fun isPoseInExtents(pose: Pose) =
        abs(pose.tx()) <= SimulatedDevice.floorHalfSize && abs(pose.tz()) <= SimulatedDevice.floorHalfSize
    fun isPoseInPolygon(pose: Pose) = isPoseInExtents(pose)
}

class InstantPlacementPoint internal constructor(val trackingMethod: TrackingMethod) : Trackable {
    enum class TrackingMethod { NOT_TRACKING, SCREENSPACE_WITH_APPROXIMATE_DISTANCE, FULL_TRACKING }
    override val trackingState get() = SimulatedDevice.trackingState
}

class Anchor internal constructor(val pose: Pose) {
    var trackingState = TrackingState.TRACKING
        private set
    fun detach() { trackingState = TrackingState.STOPPED }
}

class HitResult internal constructor(val hitPose: Pose, val distance: Float, val trackable: Trackable)

class LightEstimate internal constructor(val pixelIntensity: Float) {
    enum class State { NOT_VALID, VALID }
    val state = State.VALID
}
