package com.example.turbo

import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * The real maps of the eight stages, in stage order, built from a few numbers per stage: its length,
 * how far and how often the road bends, the roadside things of its landscape, its signs and the
 * outline of the route for the minimap.
 *
 * Strip characters (drawn by Renderer): h house, g greenhouse, t tree, e eucalyptus, l lawn,
 * v savanna, r rice, p oil palm, c coffee, b plantain, w river, o pool, k court, s sand, m sea,
 * x rock, '.' plain ground.
 */
object RealMaps {
    val stages: List<RealMap> = listOf(
        map(1, 3.5f, 2f, 120f, "hhggtel..", "ggeell..",
            listOf(RoadSign(150f, SignKind.TOWN, "Madrid"), RoadSign(7000f, SignKind.LANDMARK, "Sabana de Bogotá")),
            0.8f, 0.5f, 0.6f, 0.45f, 0.4f, 0.5f, 0.2f, 0.45f),
        map(2, 4f, 8f, 45f, "xxtte..h", "xxxtte",
            listOf(RoadSign(150f, SignKind.TOWN, "Chipaque"), RoadSign(8000f, SignKind.LANDMARK, "Vía al Llano")),
            0.3f, 0.15f, 0.45f, 0.35f, 0.4f, 0.55f, 0.6f, 0.8f),
        map(3, 4.5f, 3f, 150f, "vvrrpt..", "vvvrrp",
            listOf(RoadSign(150f, SignKind.TOWN, "Acacías"), RoadSign(9000f, SignKind.RIVER, "Río Guayuriba")),
            0.5f, 0.2f, 0.55f, 0.45f, 0.6f, 0.65f, 0.55f, 0.9f),
        map(4, 4.2f, 9f, 40f, "ccbbt.h", "cccbbt",
            listOf(RoadSign(150f, SignKind.TOWN, "Rovira"), RoadSign(8500f, SignKind.RIVER, "Río Luisa")),
            0.7f, 0.2f, 0.5f, 0.35f, 0.6f, 0.6f, 0.35f, 0.85f),
        map(5, 4.2f, 6f, 70f, "hhttbb.", "ttbbh",
            listOf(RoadSign(150f, SignKind.TOWN, "Girardot"), RoadSign(8400f, SignKind.RIVER, "Río Magdalena")),
            0.2f, 0.5f, 0.4f, 0.4f, 0.6f, 0.55f, 0.85f, 0.5f),
        map(6, 4f, 4f, 90f, "hhookt.", "hhtkk",
            listOf(RoadSign(150f, SignKind.TOWN, "Melgar"), RoadSign(6000f, SignKind.RIVER, "Río Sumapaz")),
            0.15f, 0.6f, 0.4f, 0.5f, 0.65f, 0.55f, 0.85f, 0.4f),
        map(7, 4.5f, 13f, 32f, "xxtte.", "xxxte",
            listOf(RoadSign(150f, SignKind.TOWN, "La Línea"), RoadSign(9000f, SignKind.LANDMARK, "Alto de La Línea 3.265 m")),
            0.85f, 0.6f, 0.6f, 0.35f, 0.4f, 0.55f, 0.15f, 0.3f),
        map(8, 4.8f, 7f, 60f, "sspt..", "mmmss",
            listOf(RoadSign(150f, SignKind.TOWN, "Santa Marta"), RoadSign(17000f, SignKind.LANDMARK, "Mar Caribe")),
            0.5f, 0.9f, 0.45f, 0.6f, 0.6f, 0.35f, 0.55f, 0.1f)
    )

    /**
     * Builds one stage's map: centres every MAP_STEP past the stage's [km] (the car coasts on after
     * the finish), bending up to [amp] units around the middle of the view over [wave] steps; near and
     * far strips from the [near] and [far] alphabets, with water under the road at river signs; the
     * minimap from [outline] (x, y pairs), each point's progress its share of the outline's length.
     */
    private fun map(stage: Int, km: Float, amp: Float, wave: Float, near: String, far: String,
                    signs: List<RoadSign>, vararg outline: Float): RealMap {
        val rng = Random(stage)
        val n = (km * UNITS_PER_KM / MAP_STEP).toInt() + 60
        val centers = FloatArray(n) { k ->
            val a = 2 * PI * k / wave
            // The first 20 steps ease in, so every stage starts straight in the middle.
            50f + amp * minOf(1f, k / 20f) * (0.7f * sin(a) + 0.3f * sin(a / 0.37 + 1)).toFloat()
        }
        val rivers = signs.filter { it.kind == SignKind.RIVER }.map { (it.d / MAP_STEP).toInt() }
        fun strip(kinds: String, water: Boolean) = CharArray(n).also { s ->
            var k = 0
            while (k < n) {
                val c = kinds[rng.nextInt(kinds.length)]
                repeat(3 + rng.nextInt(6)) { if (k < n) s[k++] = c }
            }
            if (water) rivers.forEach { r -> for (i in r - 2..r + 6) if (i in s.indices) s[i] = 'w' }
        }.concatToString()
        val lengths = FloatArray(outline.size / 2)
        for (i in 1 until lengths.size)
            lengths[i] = lengths[i - 1] + hypot(outline[2 * i] - outline[2 * i - 2], outline[2 * i + 1] - outline[2 * i - 1])
        return RealMap(centers, strip(near, true), strip(near, true), strip(far, false), strip(far, false),
            signs, outline, FloatArray(lengths.size) { lengths[it] / lengths.last() })
    }
}
