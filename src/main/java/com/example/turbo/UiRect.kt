package com.example.turbo

/** A rectangle in view units: top-left corner ([x], [y]), width [w] and height [h]. */
class UiRect(val x: Float, val y: Float, val w: Float, val h: Float) {
    /** True when the point lies inside the rectangle grown by [slop] on every side. */
    fun contains(px: Float, py: Float, slop: Float = 0f): Boolean =
        px >= x - slop && px <= x + w + slop && py >= y - slop && py <= y + h + slop
}
