/*
 * Holds a button's id, screen rectangle and label, plus an enabled flag that defaults to true.
 */
package com.example.turbo

class UiButton(val id: String, val rect: UiRect, val label: String, val enabled: Boolean = true)
