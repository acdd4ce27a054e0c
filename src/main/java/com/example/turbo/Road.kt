package com.example.turbo

class Road(
    private val pieces: List<RoadPiece>,
    /** Trazado del mapa real de la etapa, un centro cada 40 u (lectura vía [center]). */
    private val centers: FloatArray? = null
) {
    /** X del centro de la calzada en la distancia [d]: interpola [centers] si hay trazado;
     *  si no, mezcla suave entre el centro de la pieza anterior y el de la actual. */
    fun center(d: Float): Float {
        // Interpolación lineal entre muestras consecutivas del trazado.
        centers?.let {
            // Sample index f = d / 40, clamped to the ends of the trace, so d = 100 gives f = 2.5,
            // k = 2 and t = 0.5, which is the average of centers[2] and centers[3].
            val f = (d / MAP_STEP).coerceIn(0f, (it.size - 1).toFloat())
            // Capping k at size - 2 keeps k + 1 in range at the last sample, where t becomes 1.
            // The trace therefore needs at least two samples.
            val k = f.toInt().coerceAtMost(it.size - 2)
            val t = f - k
            return it[k] * (1 - t) + it[k + 1] * t
        }
        val i = pieceIndex(d)
        val piece = pieces[i]
        return when {
            i == 0 -> piece.center
            else -> {
                val t = ((d - piece.at) / TRANSITION).coerceIn(0f, 1f)
                // Smoothstep 3t² - 2t³ starts and ends with zero slope, so each change settles
                // without a kink, TRANSITION units after piece.at.
                val b = t * t * (3f - 2f * t)
                pieces[i - 1].center * (1f - b) + piece.center * b
            }
        }
    }

    fun halfWidth(d: Float): Float {
        val i = pieceIndex(d)
        val piece = pieces[i]
        return when {
            // Each lane is 13 units wide, so 4 lanes give a half width of 26.
            i == 0 -> piece.lanes * LANE_WIDTH / 2
            else -> {
                val t = ((d - piece.at) / TRANSITION).coerceIn(0f, 1f)
                val b = t * t * (3f - 2f * t)
                pieces[i - 1].lanes * LANE_WIDTH / 2 * (1 - b) +
                    piece.lanes * LANE_WIDTH / 2 * b
            }
        }
    }

    fun left(d: Float) = center(d) - halfWidth(d)
    fun right(d: Float) = center(d) + halfWidth(d)

    fun lanes(d: Float): Int {
        // Durante la transición cuenta el menor número de carriles entre la pieza anterior y la actual.
        val i = pieceIndex(d)
        val cur = pieces[i]
        // For the first piece the index is clamped to 0, so it is compared with itself.
        return if (d - cur.at < TRANSITION) minOf(cur.lanes, pieces[(i - 1).coerceAtLeast(0)].lanes) else cur.lanes
    }

    /**
     * Lane 0 is the leftmost lane, and its middle sits 6.5 units right of the left edge.
     */
    fun laneX(d: Float, lane: Int) = left(d) + (lane + 0.5f) * LANE_WIDTH

    /**
     * Returns the last piece whose at is <= d, assuming pieces are sorted by at. Any d before
     * pieces[1].at gives 0. An empty list gives -1.
     */
    private fun pieceIndex(d: Float): Int {
        for (i in 0 until pieces.size - 1) {
            if (pieces[i + 1].at <= d) continue
            return i
        }
        return pieces.size - 1
    }

    private fun blend(d: Float, value: (RoadPiece) -> Float): Float {
        val i = pieceIndex(d)
        val piece = pieces[i]
        if (i == 0) return value(piece)
        val t = ((d - piece.at) / TRANSITION).coerceIn(0f, 1f)
        val b = t * t * (3f - 2f * t)
        return value(pieces[i - 1]) * (1 - b) + value(piece) * b
    }

    companion object {
        const val TRANSITION = 420f
    }
}
