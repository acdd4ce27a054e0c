package com.example.turbo

// Mundo virtual en unidades fijas, independientes del tamaño de pantalla.
const val VIEW_W = 100f
/**
 * In the same virtual units as VIEW_W.
 */
const val LANE_WIDTH = 13f
const val KMH = 1.8f
const val LOW_GEAR_KMH = 200f
const val HIGH_GEAR_KMH = 400f
// Mapa kilométrico: 4000 unidades de juego = 1 km
const val UNITS_PER_KM = 4000f
// Espaciado fijo del mapa
const val MAP_STEP = 40f
