/*
 * Enumerates the seven named themes, declared with no extra data.
 */
package com.example.turbo

enum class Theme { SABANA, MONTANA, LLANO, CAFETAL, RIO, MELGAR, COSTA }
