/*
 * Traffic vehicle kinds with sizes; TRUCK is wider and twice as long.
 */
package com.example.turbo

enum class TrafficKind(val w: Float, val h: Float) { YELLOW(8.5f, 15f), BLUE(8.5f, 15f), RED(8.5f, 15f), TRUCK(10f, 30f), FUEL(8.5f, 15f) }
