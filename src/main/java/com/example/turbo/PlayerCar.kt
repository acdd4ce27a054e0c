package com.example.turbo

/**
 * The player's car: where it is ([x] across, [d] along the road), how it moves, and its crash
 * state. It is as big as a traffic car (see [TrafficCar.overlaps]).
 */
class PlayerCar {
    var x = VIEW_W / 2f
    var d = 0f
    var speed = 0f
    var vx = 0f
    var tilt = 0f
    var spinTime = 0f
    var spinDir = 0f
    var angle = 0f
    var exploded = false
    var invuln = 0f
    val w = 8.5f
    val h = 15f
}
