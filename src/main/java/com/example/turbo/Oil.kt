package com.example.turbo

/** An oil slick on the road at [x] across and [d] along it; the car spins on it. */
class Oil(val x: Float, val d: Float)
