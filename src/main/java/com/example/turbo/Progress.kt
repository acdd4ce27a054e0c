package com.example.turbo

/** The player's progress, kept in [storage]: the highest stage unlocked (1 at first) and the best score. */
class Progress(private val storage: Storage) {
    var unlocked: Int
        get() = storage.getInt("unlocked", 1)
        set(v) = storage.putInt("unlocked", v)
    var best: Int
        get() = storage.getInt("best", 0)
        set(v) = storage.putInt("best", v)
}
