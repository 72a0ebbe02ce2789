package com.ixbevia.measure

import com.google.ar.core.Anchor

/** A completed measurement: two anchored endpoints + the measured distance. */
data class Seg(val a: Anchor, val b: Anchor, val dist: Float, val approx: Boolean = false)
