package com.example.turbo

object Stages {
    /**
     * Object properties initialize in textual order. These roads must stay above all, or all would
     * read them before they are set.
     */
    private val sabana = road(1,
        Triple(0f, 50f, 4), Triple(1.8f, 50f, 3), Triple(2.2f, 50f, 4), Triple(3.2f, 50f, 3), Triple(3.6f, 50f, 4))
    private val viaAlLlano = road(2,
        Triple(0f, 50f, 4), Triple(0.5f, 42f, 3), Triple(1.0f, 56f, 3), Triple(1.5f, 46f, 3),
        Triple(2.0f, 56f, 3), Triple(2.5f, 40f, 3), Triple(3.0f, 54f, 2), Triple(3.5f, 46f, 3), Triple(4.1f, 50f, 4))
    private val llano = road(3,
        Triple(0f, 50f, 4), Triple(1.2f, 46f, 4), Triple(2.2f, 54f, 3), Triple(3.0f, 50f, 4), Triple(3.8f, 48f, 3), Triple(4.3f, 50f, 4))
    private val cafetera = road(4,
        Triple(0f, 50f, 3), Triple(0.5f, 42f, 3), Triple(1.0f, 56f, 2), Triple(1.5f, 44f, 3),
        Triple(2.0f, 58f, 2), Triple(2.5f, 42f, 2), Triple(3.0f, 54f, 3), Triple(3.5f, 46f, 2), Triple(4.0f, 50f, 3))
    private val puenteMagdalena = road(5,
        Triple(0f, 50f, 4), Triple(0.6f, 50f, 3), Triple(1.3f, 44f, 3), Triple(1.9f, 50f, 2),
        Triple(2.5f, 56f, 3), Triple(3.1f, 50f, 2), Triple(3.6f, 50f, 3), Triple(4.2f, 50f, 4))
    private val melgar = road(6,
        Triple(0f, 50f, 4), Triple(1.0f, 50f, 3), Triple(1.6f, 50f, 4), Triple(2.4f, 50f, 3),
        Triple(3.0f, 50f, 2), Triple(3.4f, 50f, 3), Triple(3.8f, 50f, 4))
    private val laLinea = road(7,
        Triple(0f, 50f, 3), Triple(0.4f, 60f, 3), Triple(0.9f, 42f, 2), Triple(1.3f, 56f, 3),
        Triple(1.8f, 38f, 3), Triple(2.3f, 54f, 2), Triple(2.8f, 62f, 3), Triple(3.3f, 44f, 2),
        Triple(3.8f, 52f, 3), Triple(4.4f, 46f, 2), Triple(4.9f, 50f, 3))
    private val troncalCaribe = road(8,
        Triple(0f, 50f, 4), Triple(0.6f, 58f, 3), Triple(1.2f, 44f, 3), Triple(1.8f, 56f, 3),
        Triple(2.4f, 46f, 2), Triple(3.0f, 58f, 3), Triple(3.6f, 44f, 3), Triple(4.2f, 52f, 2), Triple(4.6f, 50f, 3))

    /** Arma la calzada con piezas (inicio × 4000, centro, carriles) y el trazado del mapa real de la etapa. */
    private fun road(stage: Int, vararg p: Triple<Float, Float, Int>) =
        Road(p.map { RoadPiece(it.first * UNITS_PER_KM, it.second, it.third) }, RealMaps.stages[stage - 1].centers)

    /**
     * Each stage number must equal its 1-based position here, because StageDef.map reads
     * RealMaps.stages at number - 1.
     */
    val all = listOf(
        StageDef(1, "Madrid", "Cundinamarca", "La Sabana de las flores", Theme.SABANA, 3.5f, sabana, 95f, 55f..75f, 8, 10, 6, 0f, 1f),
        StageDef(2, "Chipaque", "Cundinamarca", "Bajando por la vía al Llano", Theme.MONTANA, 4f, viaAlLlano, 90f, 55f..78f, 10, 14, 8, 0f, 1f),
        StageDef(3, "Acacías", "Meta", "Rectas largas en los Llanos", Theme.LLANO, 4.5f, llano, 85f, 62f..88f, 12, 16, 10, 1200f, 1.05f),
        StageDef(4, "Rovira", "Tolima", "Curvas entre cafetales", Theme.CAFETAL, 4.2f, cafetera, 82f, 55f..80f, 14, 16, 8, 900f, 1.05f),
        StageDef(5, "Girardot", "Cundinamarca", "El puente sobre el río Magdalena", Theme.RIO, 4.2f, puenteMagdalena, 72f, 62f..90f, 18, 20, 10, 1000f, 1.1f),
        StageDef(6, "Melgar", "Tolima", "La ciudad de las piscinas", Theme.MELGAR, 4f, melgar, 66f, 62f..92f, 20, 22, 12, 900f, 1.15f),
        StageDef(7, "La Línea", "Tolima", "Curvas y niebla en el alto de la cordillera", Theme.MONTANA, 4.5f, laLinea, 66f, 62f..92f, 24, 24, 14, 600f, 1.2f, fog = true),
        StageDef(8, "Santa Marta", "Magdalena", "¡Hasta el mar Caribe!", Theme.COSTA, 4.8f, troncalCaribe, 60f, 68f..100f, 28, 26, 14, 500f, 1.25f)
    )
}
