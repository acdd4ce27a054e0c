package com.example.turbo

/** A text that floats up the road from ([x], [d]) and fades while its [life] (s) runs out. */
class FloatText(val x: Float, var d: Float, val text: String, val color: Int) {
    var life = 1.2f
}
