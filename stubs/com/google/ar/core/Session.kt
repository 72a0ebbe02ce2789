// Stand-in for ARCore's device service (camera + motion tracking), which no registry serves:
// a simulated phone held over a flat floor, driven by the plain fields of SimulatedDevice.
package com.google.ar.core

import android.app.Activity
import android.content.Context
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val floor = Plane()
    private var width = 0
    private var height = 0
    var resumed = false
        private set

    init {
        if (SimulatedDevice.apkTooOld) throw UnavailableApkTooOldException()
        if (SimulatedDevice.sdkTooOld) throw UnavailableSdkTooOldException()
    }

    fun configure(config: Config) {
        if (config.instantPlacementMode != Config.InstantPlacementMode.DISABLED && !SimulatedDevice.instantPlacementSupported)
            throw IllegalArgumentException("instant placement is not supported on this device")
    }

    fun resume() { resumed = true }
    fun pause() { resumed = false }
    fun close() { resumed = false }
    /**
     * The texture name is ignored here, whereas ARCore writes each camera image into that texture.
     */
    fun setCameraTextureName(@Suppress("UNUSED_PARAMETER") name: Int) {}
    fun setDisplayGeometry(@Suppress("UNUSED_PARAMETER") rotation: Int, w: Int, h: Int) { width = w; height = h }

    /**
     * Unlike ARCore, which throws SessionPausedException on a paused session, this stub returns a
     * frame whether or not resume was called.
     */
    fun update(): Frame {
        if (!SimulatedDevice.cameraAvailable) throw CameraNotAvailableException()
        return Frame(Camera(SimulatedDevice.cameraPose, width, height), floor)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Trackable> getAllTrackables(type: Class<T>): Collection<T> =
        if (type.isInstance(floor)) listOf(floor as T) else emptyList()

    fun createAnchor(pose: Pose) = Anchor(pose)
}

class ArCoreApk private constructor() {
    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    /** Asking for the install completes it, so the next call finds ARCore installed. */
    fun requestInstall(@Suppress("UNUSED_PARAMETER") activity: Activity, userRequestedInstall: Boolean): InstallStatus {
        if (!SimulatedDevice.supported) throw UnavailableDeviceNotCompatibleException()
        if (SimulatedDevice.installed) return InstallStatus.INSTALLED
        if (!userRequestedInstall) throw UnavailableArcoreNotInstalledException()
        // ARCore is marked installed at once, where ARCore itself starts an install flow for the
        // user to finish.
        SimulatedDevice.installed = true
        return InstallStatus.INSTALL_REQUESTED
    }

    companion object {
        private val instance = ArCoreApk()
        @JvmStatic fun getInstance() = instance
    }
}

class Config(@Suppress("UNUSED_PARAMETER") session: Session) {
    enum class PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }
    enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY }
    enum class FocusMode { FIXED, AUTO }
    enum class DepthMode { DISABLED, AUTOMATIC }
    enum class InstantPlacementMode { DISABLED, LOCAL_Y_UP }
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    var planeFindingMode = PlaneFindingMode.HORIZONTAL
    var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
    var focusMode = FocusMode.FIXED
    var depthMode = DepthMode.DISABLED
    var instantPlacementMode = InstantPlacementMode.DISABLED
    var updateMode = UpdateMode.BLOCKING
}
