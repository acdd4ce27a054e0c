package com.example.turbo

/** A short-lived effect particle that moves by ([vx], [vd]) u/s until its [life] (s) runs out. */
class Particle(var x: Float, var d: Float, val vx: Float, val vd: Float, val kind: ParticleKind, var life: Float)
