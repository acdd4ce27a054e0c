package com.example.turbo

class StageDef(
    val number: Int, val place: String, val department: String,
    val description: String, val theme: Theme,
    val lengthKm: Float,
    val road: Road,
    val trafficGap: Float,           // separación del tráfico
    val trafficSpeed: ClosedFloatingPointRange<Float>,
    val redPct: Int, val bluePct: Int, val truckPct: Int,
    val oilEvery: Float,
    val fuelDrain: Float,            // multiplicador de consumo de gasolina
    val fog: Boolean = false
) {
    /**
     * One km is 4000 units, the same scale Stages.road uses for piece starts. For example, 3.5 km
     * gives 14000 units.
     */
    val length get() = lengthKm * UNITS_PER_KM
    val name get() = place
    /** Mapa real de la etapa. */
    val map: RealMap get() = RealMaps.stages[number - 1]
}
