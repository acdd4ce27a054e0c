package com.example.turbo

/**
 * A sign sits at distance d along the stage and shows text.
 */
class RoadSign(val d: Float, val kind: SignKind, val text: String)
