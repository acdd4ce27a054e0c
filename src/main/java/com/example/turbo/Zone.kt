package com.example.turbo

// Touch zones of the race screen
enum class Zone {
    /**
     * Declaration order sets ordinal() and values() order, so NONE is ordinal 0.
     */
    NONE, LEFT, RIGHT, BRAKE, TURBO, PAUSE
}
