/*
 * Holds one traffic vehicle's position, speed and state flags, sized by its kind; overlaps
 * compares centre distances on x and d against half the summed sizes, scaled by margin.
 */
package com.example.turbo

import kotlin.math.abs

class TrafficCar(var x: Float, var d: Float, val kind: TrafficKind, var speed: Float) {
    val w get() = kind.w
    val h get() = kind.h
    var vx = 0f
    var blink = 0f
    var changed = false
    var knocked = false
    var passed = false
    var remove = false

    var targetX = x
    var angle = 0f
    var spin = 0f

    fun overlaps(px: Float, pd: Float, pw: Float, ph: Float, margin: Float = 0.85f): Boolean =
        abs(x - px) < (w + pw) / 2f * margin && abs(d - pd) < (h + ph) / 2f * margin
}
