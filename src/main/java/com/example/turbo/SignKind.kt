package com.example.turbo

/**
 * These are the categories a RoadSign can take; the enum carries no data.
 */
enum class SignKind { TOWN, RIVER, LANDMARK }
