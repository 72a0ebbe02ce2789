package com.ixbevia.measure

/** Everything the HUD needs to paint one frame: matrix + labels. */
data class OverlayState(val viewProj: FloatArray, val labels: List<Label3D>)
