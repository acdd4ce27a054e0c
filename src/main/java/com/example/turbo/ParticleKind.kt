package com.example.turbo

/** What a [Particle] shows: fire and smoke of a crash, stars of a fuel pick-up, sparks of a hit. */
enum class ParticleKind { FIRE, SMOKE, STAR, SPARK }
