/*
 * Decodes Base64 by shifting each character's 6-bit value into a buffer and writing out a byte
 * whenever 8 or more bits are collected. The URL variant first maps `-` and `_` to `+` and `/`.
 */
package com.example.turbo

import java.io.ByteArrayOutputStream

/** Decodifica Base64url y Base64 estándar. */
object Base64Url {

    private const val STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun decode(s: String): ByteArray = decodeStd(s.replace('-', '+').replace('_', '/'))

    fun decodeStd(s: String): ByteArray {
        val clean = s.trim().trimEnd('=')
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        // Padding is stripped and leftover bits are dropped; for example, 3 characters give 18
        // bits, which is 2 bytes. Any other character, including inner whitespace, throws.
        for (ch in clean) {
            val v = STD.indexOf(ch)
            if (v < 0) throw IllegalArgumentException("Base64 no válido")
            buffer = (buffer shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
