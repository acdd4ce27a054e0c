package com.example.turbo

/** Almacenamiento persistente de enteros por clave. */
interface Storage {
    /**
     * Integers are stored by string key; default is passed for a key with no stored value.
     */
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
}
