package com.example.turbo

/** The music tracks; NONE is silence. Synth has a song for each of the others. */
enum class Music { NONE, MENU, CITY, MOUNTAIN, LLANO, BRIDGE, COAST }
