/*
 * Renders every sound effect, music track and the engine loop into mono 16-bit sample arrays at
 * RATE samples per second. Each request sizes a Buf for its duration and adds tones into its float
 * mix with tone or notes; notes parses space-separated note names through freq. toPcm then clips
 * and scales the mix to shorts. Music tracks layer a square-wave melody over a triangle bass, both
 * stepping by eighth notes from the song's tempo, and the song table is filled at initialization
 * before music reads it.
 */
package com.example.turbo

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/** Generates every sound and music track procedurally as PCM16 mono @22.05kHz. */
object Synth {
    const val RATE = 22050

    // ============================================================ music
    private class Song(val bpm: Int, val melody: String, val bass: String, val duty: Float)

    private enum class Wave { SQUARE, TRIANGLE, NOISE, SAW }

    /**
     * Each string holds one note name or '.' (a rest) per eighth-note step, and duty sets the
     * pulse width of the melody's square wave.
     */
    private val songs = mutableMapOf<Music, Song>(
        Music.MENU to Song(140,
            // Upbeat colombian-ish loop
            "A4 . C5 . E5 . A5 . G5 . E5 . C5 . D5 . . . F5 . A5 . G5 . E5 . D5 . C5 . A4 . C5 . E5 . A5 . B5 . C6 . B5 . A5 . . . G5 . E5 . G5 . A5 . . . . . . . . .",
            "A2 . A2 A3 A2 . A2 A3 F2 . F2 F3 F2 . F2 F3 D2 . D2 D3 D2 . D2 D3 E2 . E2 E3 E2 . E2 E3 A2 . A2 A3 A2 . A2 A3 F2 . F2 F3 F2 . F2 F3 G2 . G2 G3 E2 . E2 E3 A2 . A2 A3 A2 . . .",
            0.25f),
        Music.CITY to Song(168,
            // Busy city / tráfico: fast bouncy
            "C5 E5 G5 E5 C6 . G5 . A5 F5 C5 F5 A5 . C6 . G5 E5 C5 E5 G5 . B5 . A5 . G5 . E5 . D5 . C5 E5 G5 E5 C6 . G5 . A5 F5 C5 F5 A5 . C6 . D6 C6 B5 A5 G5 . F5 . E5 . D5 . C5 . . .",
            "C3 C3 G3 C3 C3 C3 G3 C3 F2 F2 C3 F2 F2 F2 C3 F2 C3 C3 G3 C3 G2 G2 D3 G2 A2 A2 E3 A2 G2 G2 D3 G2 C3 C3 G3 C3 C3 C3 G3 C3 F2 F2 C3 F2 F2 F2 C3 F2 G2 G2 D3 G2 G2 G2 D3 G2 C3 C3 G3 C3 C3 . . .",
            0.5f),
        Music.BRIDGE to Song(150,
            // Moody / under the bridge
            "D5 . F#5 A5 . F#5 D6 . C#6 . A5 . B5 . A5 . G5 . B5 D6 . B5 G5 . F#5 . A5 . E5 . . . D5 . F#5 A5 . F#5 D6 . E6 . D6 . C#6 . B5 . A5 . G5 . F#5 . E5 . D5 . . . . . . .",
            "D3 . A3 . D3 . A3 . A2 . E3 . A2 . E3 . G2 . D3 . G2 . D3 . A2 . E3 . A2 . E3 . D3 . A3 . D3 . A3 . A2 . E3 . A2 . E3 . G2 . D3 . A2 . E3 . D3 . A3 . D3 . . .",
            0.125f),
        Music.MOUNTAIN to Song(156,
            // Epic / mountain passes
            "E5 . E5 G5 . E5 B5 . A5 . G5 . F#5 . D5 . E5 . E5 G5 . E5 B5 . C6 . B5 . A5 . . . G5 . G5 A5 . G5 F#5 . E5 . F#5 . G5 . A5 . B5 . A5 G5 . F#5 D#5 . E5 . . . . . . .",
            "E2 E2 E3 E2 E2 E2 E3 E2 D2 D2 D3 D2 D2 D2 D3 D2 C2 C2 C3 C2 C2 C2 C3 C2 B1 B1 B2 B1 B1 B1 B2 B1 E2 E2 E3 E2 E2 E2 E3 E2 C2 C2 C3 C2 C2 C2 C3 C2 A1 A1 A2 A1 B1 B1 B2 B1 E2 E2 E3 E2 E2 . . .",
            0.25f),
        Music.COAST to Song(144,
            // Chill / coast: relaxed major
            "G5 . B5 . D6 . B5 G5 A5 . C6 . E6 . C6 A5 B5 . D6 . G6 . D6 B5 A5 . F#5 . D5 . . . G5 . B5 . D6 . B5 G5 E5 . G5 . C6 . E6 . D6 . B5 . A5 . F#5 . G5 . . . . . . .",
            "G2 . D3 . G2 . D3 . A2 . E3 . A2 . E3 . G2 . D3 . G2 . D3 . D2 . A2 . D2 . A2 . G2 . D3 . G2 . D3 . C3 . G3 . C3 . G3 . D3 . A3 . D2 . A2 . G2 . D3 . G2 . . .",
            0.25f)
    )

    init {
        // Adds the LLANO track after the literal map is built; music looks songs up with getValue,
        // so a Music value with no entry throws.
        songs[Music.LLANO] = Song(190,
            // ¡LLANO LOCO! — diesel party
            "D5 F#5 A5 D6 A5 F#5 E5 G5 B5 E6 B5 G5 A4 C#5 E5 A5 E5 C#5 D5 F#5 A5 D6 A5 F#5 G5 B5 D6 G6 D6 B5 F#5 A5 D6 F#6 D6 A5 E5 A5 C#6 E6 C#6 A5 D6 A5 F#5 D5 F#5 A5 B5 D6 G6 D6 B5 G5 C#6 E6 A6 E6 C#6 A5 D6 . . .",
            "D3 . . A2 . . E3 . . B2 . . A2 . . E3 . . D3 . . A2 . . G2 . . D3 . . D3 . . A2 . . A2 . . E3 . . D3 . . A2 . . G2 . . D3 . . A2 . . E3 . . D3 . . .",
            0.25f)
    }

    // ============================================================ helpers
    private fun freq(name: String): Float {
        // Maps the letter to semitones above C; the !! throws on any other letter, and a name
        // shorter than two characters fails when the accidental is read.
        val base = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)[name[0]]!!
        var semis = base; var i = 1
        if (name[i] == '#') { semis++; i++ } else if (name[i] == 'b') { semis--; i++ }
        val octave = name.substring(i).toInt()
        // Converts to a MIDI number, then to equal-tempered Hz around A4 = 440: "C#5" gives semis
        // 1, octave 5 and midi 73, so 440·2^(4/12) ≈ 554.4 Hz.
        val midi = (octave + 1) * 12 + semis
        return (440.0 * 2.0.pow((midi - 69) / 12.0)).toFloat()
    }

    /** Synthesize the continuous engine loop (saw + sub-octave growl). */
    fun engine(): ShortArray {
        // 8820 samples is 0.4 s, in which the 75, 37.5 and 225 Hz parts complete 30, 15 and 90
        // whole cycles, so the array can repeat without a seam.
        val n = 8820
        val out = ShortArray(n)
        val f = 75.0
        for (i in 0 until n) {
            val t = i.toDouble() / RATE
            val saw = 2.0 * ((f * t) % 1.0) - 1.0
            val sub = sin(2 * PI * (f / 2) * t)
            val buzz = sin(2 * PI * (f * 3) * t) * 0.25
            // The component peaks sum to 1.0, and times 0.55 that gives at most ±0.55, about
            // ±17600 after scaling, within Short range.
            val v = (saw * 0.35 + sub * 0.4 + buzz) * 0.55
            out[i] = (v * 32000).toInt().toShort()
        }
        return out
    }

    // ============================================================ sfx
    fun sound(s: Sound): ShortArray {
        // Each buffer is at least as long as the latest-ending tone below, e.g. STAGE_CLEAR's 20
        // steps × 0.12 s = 2.4 s.
        val b = Buf(when (s) {
            Sound.CLICK -> 0.06f
            Sound.BEEP -> 0.3f
            Sound.GO -> 0.6f
            Sound.HIT -> 0.35f
            Sound.SKID -> 0.7f
            Sound.EXPLOSION -> 1.3f
            Sound.FUEL -> 0.5f
            Sound.STAGE_CLEAR -> 2.4f
            Sound.GAME_OVER -> 2.2f
        })
        when (s) {
            Sound.CLICK -> b.tone(0f, 0.05f, 1200f, 900f, vol = 0.15f, duty = 0.25f)
            Sound.BEEP -> b.tone(0f, 0.25f, freq("A5"), vol = 0.22f, decay = false)
            Sound.GO -> b.tone(0f, 0.55f, freq("A6"), vol = 0.22f, decay = false)
            // Calls on one buffer add together, so this effect mixes a falling noise burst with a
            // falling triangle thump.
            Sound.HIT -> { b.tone(0f, 0.3f, 2500f, 300f, wave = Wave.NOISE, vol = 0.35f); b.tone(0f, 0.15f, 180f, 60f, wave = Wave.TRIANGLE, vol = 0.5f) }
            Sound.SKID -> { b.tone(0f, 0.65f, 3200f, 2200f, wave = Wave.NOISE, vol = 0.18f); b.tone(0f, 0.65f, 900f, 700f, vol = 0.06f, duty = 0.125f) }
            Sound.EXPLOSION -> { b.tone(0f, 1.25f, 1500f, 60f, wave = Wave.NOISE, vol = 0.5f); b.tone(0f, 0.8f, 120f, 30f, wave = Wave.TRIANGLE, vol = 0.6f) }
            // Six 0.06 s steps make a rising arpeggio lasting 0.36 s.
            Sound.FUEL -> b.notes(0f, 0.06f, "C6 E6 G6 C7 E7 G7", vol = 0.15f, duty = 0.25f)
            Sound.STAGE_CLEAR -> {
                b.notes(0f, 0.12f, "G5 G5 G5 . E5 . G5 . C6 . . . B5 A5 B5 C6 . . . .", vol = 0.18f)
                b.notes(0f, 0.12f, "C3 . G3 . C3 . G3 . F3 . C4 . G3 . D4 . C3 . . .", wave = Wave.TRIANGLE, vol = 0.35f)
            }
            Sound.GAME_OVER -> {
                b.notes(0f, 0.25f, "E5 D5 C5 B4 A4 . G#4 A4", vol = 0.17f)
                b.notes(0f, 0.25f, "A2 . F2 . E2 . E2 A2", wave = Wave.TRIANGLE, vol = 0.35f)
            }
        }
        return b.toPcm()
    }

    fun music(m: Music): ShortArray {
        val song = songs.getValue(m)
        // One step per token: at 140 bpm, 60/140/2 ≈ 0.214 s.
        val step = 60f / song.bpm / 2f          // eighth-note
        // Track length comes from the melody's token count only; any bass tones past the buffer
        // end are cut by the bound check in tone.
        val steps = song.melody.split(" ").count { it.isNotBlank() }
        val b = Buf(steps * step)
        b.notes(0f, step, song.melody, vol = 0.13f, duty = song.duty)
        b.notes(0f, step, song.bass, wave = Wave.TRIANGLE, vol = 0.30f)
        return b.toPcm()
    }

    // ============================================================ synth engine
    private class Buf(seconds: Float) {
        val n = (seconds * RATE).toInt() + 1
        val data = FloatArray(n)

        /**
         * Adds one tone that sweeps linearly from f0 to f1 over dur seconds, beginning at start
         * seconds.
         */
        fun tone(start: Float, dur: Float, f0: Float, f1: Float = f0, wave: Wave = Wave.SQUARE,
                 vol: Float = 0.3f, duty: Float = 0.5f, decay: Boolean = true) {
            val s0 = (start * RATE).toInt()
            val nn = (dur * RATE).toInt()
            var phase = 0.0
            var noiseHold = 0f
            for (i in 0 until nn) {
                val idx = s0 + i
                // Samples past the buffer end are dropped, so tones may run over without throwing.
                if (idx >= n) break
                val t = i.toFloat() / nn
                val f = f0 + (f1 - f0) * t
                // Phase accumulates per sample instead of being computed as f·t, which keeps the
                // sweep continuous; its fractional part drives every waveform.
                phase += f / RATE
                val ph = (phase % 1.0).toFloat()
                val sample = when (wave) {
                    Wave.SQUARE -> if (ph < duty) 1f else -1f
                    Wave.TRIANGLE -> abs(ph - 0.5f) * 4f - 1f
                    Wave.SAW -> 2f * ph - 1f
                    Wave.NOISE -> {
                        // Noise holds one random value for RATE/f samples, so a higher f gives
                        // finer noise: at 2500 Hz it redraws every 8 samples, and max keeps the
                        // period at least 1.
                        if (i % max(1, (RATE / f).toInt()) == 0) noiseHold = Random.nextFloat() * 2f - 1f
                        noiseHold
                    }
                }
                // Attack ramps over about 88 samples (4 ms) and release over about 220 samples (10
                // ms) before the end, which softens clicks at note edges.
                val attack = min(1f, i / (RATE * 0.004f))
                val release = min(1f, (nn - i) / (RATE * 0.01f))
                // With decay on, gain falls linearly from 1 to 0.4 across the tone.
                val env = attack * release * (if (decay) (1f - 0.6f * t) else 1f)
                // Mixes by adding, so overlapping tones can exceed 1 until toPcm clamps them.
                data[idx] += sample * vol * env
            }
        }

        fun notes(start: Float, step: Float, names: String, wave: Wave = Wave.SQUARE,
                  vol: Float = 0.25f, duty: Float = 0.5f) {
            // Token i starts at start + i·step and lasts 95% of a step, leaving a short gap; '.'
            // tokens are rests that still take a step.
            names.split(" ").filter { it.isNotBlank() }.forEachIndexed { i, nm ->
                if (nm != ".") tone(start + i * step, step * 0.95f, freq(nm), wave = wave, vol = vol, duty = duty)
            }
        }

        /**
         * Clamps to ±1 before scaling by 32000, so loud mixes clip instead of wrapping when cast
         * to Short.
         */
        fun toPcm(): ShortArray = ShortArray(n) { (data[it].coerceIn(-1f, 1f) * 32000).toInt().toShort() }
    }
}
