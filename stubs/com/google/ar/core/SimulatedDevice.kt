// Stand-in for ARCore's device service (camera + motion tracking), which no registry serves:
// a simulated phone held over a flat floor, driven by the plain fields of SimulatedDevice.
package com.google.ar.core

/** The simulated phone's state, set by a run or a test playing the person holding it. */
object SimulatedDevice {
    @JvmField var cameraPose = Pose(floatArrayOf(0f, 1.4f, 0f), floatArrayOf(0f, 0f, 0f, 1f))
    @JvmField var trackingState = TrackingState.TRACKING
    @JvmField var failureReason = TrackingFailureReason.NONE
    @JvmField var lightIntensity = 0.8f
    @JvmField var installed = true
    @JvmField var supported = true
    @JvmField var apkTooOld = false
    @JvmField var sdkTooOld = false
    @JvmField var cameraAvailable = true
    @JvmField var instantPlacementSupported = true
    /** Half the side of the square floor plane centred at the origin, in metres. */
    @JvmField var floorHalfSize = 3f
    /** Vertical field of view of the simulated camera, in degrees. */
    @JvmField var fovY = 60f
}
