package com.ixbevia.measure

import com.google.ar.core.Pose

/** Live hit pose with its kind, approximation flag and camera distance. */
data class LiveHit(val pose: Pose, val kind: String, val approx: Boolean, val camDist: Float = 0f)
