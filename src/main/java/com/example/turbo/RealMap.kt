package com.example.turbo

/**
 * Mapa de una etapa.
 * [centers] da el centro de la calzada cada 40 u de distancia (ver [Road.center]).
 * Las tiras cercanas y lejanas guardan un carácter por posición para cada borde.
 */
class RealMap(
    val centers: FloatArray,
    val nearLeft: String,
    val nearRight: String,
    val farLeft: String,
    val farRight: String,
    val signs: List<RoadSign>,
    val minimap: FloatArray,
    val minimapProgress: FloatArray,
) {
    /** Carácter del borde cercano `side` (0=izq, 1=der) en la posición `k`; '.' fuera de rango. */
    fun near(side: Int, k: Int): Char = (if (side == 0) nearLeft else nearRight).let { if (k in it.indices) it[k] else '.' }
    /** Carácter del borde lejano `side` (0=izq, 1=der) en la posición `k`; '.' fuera de rango. */
    fun far(side: Int, k: Int): Char = (if (side == 0) farLeft else farRight).let { if (k in it.indices) it[k] else '.' }
}
