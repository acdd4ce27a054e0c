package com.example.turbo

// Enum для определения зон
enum class Zone {
    /**
     * Declaration order sets ordinal() and values() order, so NONE is ordinal 0.
     */
    NONE, LEFT, RIGHT, BRAKE, TURBO, PAUSE
}
