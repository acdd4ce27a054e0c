package com.example.turbo

/** Tramo de calzada que empieza en [at], con centro [center] y [lanes] carriles. */
class RoadPiece(val at: Float, val center: Float, val lanes: Int)
