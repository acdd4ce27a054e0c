/*
 * Maps a touch to a control zone. The pause rect is checked first, with a margin of 2, and touches
 * above y 22 map to nothing. In the bottom bar of height BAR_H, splits at x 25, 50 and 75 give
 * four buttons, and anywhere else the left or right half steers.
 */
package com.example.turbo

class TouchLayout(val viewH: Float) {
    val barTop: Float get() = viewH - BAR_H
    val pause = UiRect(87f, 22f, 10f, 10f)

    fun zoneAt(x: Float, y: Float): Zone {
        if (pause.contains(x, y, 2f)) return Zone.PAUSE
        if (y < 22f) return Zone.NONE
        if (y >= barTop) {
            return if (x < 25f) Zone.LEFT
            else if (x < 50f) Zone.BRAKE
            else if (x < 75f) Zone.TURBO
            else Zone.RIGHT
        }
        return if (x < 50f) Zone.LEFT else Zone.RIGHT
    }

    fun buttonRect(z: Zone): UiRect = when (z) {
        Zone.LEFT -> UiRect(2f, barTop + 3f, 21f, 20f)
        Zone.BRAKE -> UiRect(27f, barTop + 3f, 21f, 20f)
        Zone.TURBO -> UiRect(52f, barTop + 3f, 21f, 20f)
        Zone.RIGHT -> UiRect(77f, barTop + 3f, 21f, 20f)
        Zone.PAUSE -> pause
        Zone.NONE -> UiRect(0f, 0f, 0f, 0f)
    }

    companion object {
        const val BAR_H = 26f
    }
}
