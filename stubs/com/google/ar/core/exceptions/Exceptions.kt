// Stand-in for ARCore's device service (camera + motion tracking), which no registry serves:
// a simulated phone held over a flat floor, driven by the plain fields of SimulatedDevice.
package com.google.ar.core.exceptions

class CameraNotAvailableException : Exception("camera not available")
class UnavailableApkTooOldException : Exception("ARCore is too old")
class UnavailableArcoreNotInstalledException : Exception("ARCore is not installed")
class UnavailableDeviceNotCompatibleException : Exception("device does not support ARCore")
class UnavailableSdkTooOldException : Exception("ARCore SDK is too old")
