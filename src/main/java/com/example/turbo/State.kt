package com.example.turbo

/**
 * These are the screens and phases of the game, from MENU to ALL_CLEAR; the enum carries no data.
 */
enum class State { MENU, STAGES, CREDITS, COUNTDOWN, PLAYING, PAUSED, GAME_OVER, STAGE_CLEAR, ALL_CLEAR }
