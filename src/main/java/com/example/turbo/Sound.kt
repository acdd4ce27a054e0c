package com.example.turbo

/**
 * These are the sound effects the game can request; the enum carries no data.
 */
enum class Sound { CLICK, BEEP, GO, HIT, SKID, EXPLOSION, FUEL, STAGE_CLEAR, GAME_OVER }
