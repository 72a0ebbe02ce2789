package com.ixbevia.measure

/** A measurement label anchored at a world point. */
data class Label3D(val pos: FloatArray, val text: String, val live: Boolean)
