/*
 * Creates all game audio procedurally. On first use a background thread renders each sound effect,
 * the engine loop and each music track to WAV files in the cache directory; after that it only
 * reloads the saved files. Sound effects and the engine go into a `SoundPool`, while music streams
 * through one looping `MediaPlayer`. `ready` blocks engine and music calls until loading ends. Two
 * separate flags, `paused` for lifecycle pauses and `suspended`, must both be clear for audio to
 * play.
 */
package com.example.turbo

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Audio procedural: los WAV se generan una vez y se guardan en caché (cacheDir),
 * y se cargan por RUTA de archivo.
 */
class Audio(context: Context) {

    private val dir = File(context.cacheDir, "audio-v2").apply { mkdirs() }

    private val pool = SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()

    /**
     * One pool id per `Sound` ordinal; 0 means not loaded yet, so `play` stays silent until then.
     */
    private val soundIds = IntArray(Sound.entries.size)
    private var engineId = 0
    private var engineStream = 0
    private var engineRate = 0f

    private var player: MediaPlayer? = null
    private val musicFiles = HashMap<Music, File>()
    private var current = Music.NONE

    private var paused = false
    private var suspended = false

    /**
     * Set by the loader thread and read by callers on other threads, so it must be volatile to be
     * seen.
     */
    @Volatile private var ready = false

    init {
        Thread {
            // SFX: generar a fichero si falta y cargar por ruta.
            Sound.entries.forEach { s ->
                val f = File(dir, "sfx_${s.name.lowercase()}.wav")
                // Files already in the cache are reused, so synthesis only runs the first time or
                // after the cache is cleared.
                if (!f.exists()) writeWav(f, Synth.sound(s))
                soundIds[s.ordinal] = pool.load(f.path, 1)
            }
            val ef = File(dir, "engine.wav")
            if (!ef.exists()) writeWav(ef, Synth.engine())
            engineId = pool.load(ef.path, 1)

            // Música: una pista por ruta, en bucle con MediaPlayer.
            Music.entries.forEach { m ->
                if (m == Music.NONE) return@forEach
                val f = File(dir, "music_${m.name.lowercase()}.wav")
                if (!f.exists()) writeWav(f, Synth.music(m))
                musicFiles[m] = f
            }
            ready = true
        }.start()
    }

    fun play(s: Sound) {
        val id = soundIds[s.ordinal]
        if (id != 0) pool.play(id, 1f, 1f, 1, 0, 1f)
    }

    /** Motor: 0 = silencio; si no, la velocidad de reproducción se limita a 0.5–2. */
    fun setEngine(rate: Float) {
        if (!ready || engineId == 0) return
        // A pause or suspension forces the rate to 0, so a game loop that keeps calling
        // `setEngine` cannot restart the engine sound.
        val r = if (paused || suspended) 0f else rate
        if (r <= 0f) {
            if (engineStream != 0) { pool.stop(engineStream); engineStream = 0 }
            engineRate = 0f
            return
        }
        // For example, 3.0 becomes 2.0 and 0.2 becomes 0.5.
        val clamped = r.coerceIn(0.5f, 2.0f)
        if (engineStream == 0) {
            // Volume 0.35, priority 0 and loop -1, so the engine sound repeats until it is
            // stopped.
            engineStream = pool.play(engineId, 0.35f, 0.35f, 0, -1, clamped)
            engineRate = clamped
        } else if (abs(clamped - engineRate) > 0.02f) {
            pool.setRate(engineStream, clamped)
            engineRate = clamped
        }
    }

    fun setMusic(m: Music) {
        // Asking for the track already playing does not restart it.
        if (!ready || m == current) return
        current = m
        player?.release()
        player = null
        val f = musicFiles[m] ?: return
        val mp = MediaPlayer()
        mp.setDataSource(f.path)
        mp.isLooping = true
        mp.setVolume(0.4f, 0.4f)
        // Synchronous prepare, which works for a local file path.
        mp.prepare()
        if (!paused && !suspended) mp.start()
        player = mp
    }

    fun setSuspended(s: Boolean) {
        if (s == suspended) return
        suspended = s
        val mp = player ?: return
        if (s) { if (mp.isPlaying) mp.pause() } else if (!paused) mp.start()
    }

    fun pause() {
        paused = true
        player?.let { if (it.isPlaying) it.pause() }
        // Stops the engine stream outright, rather than leaving it for `autoPause`.
        setEngine(0f)
        pool.autoPause()
    }

    fun resume() {
        paused = false
        if (!suspended) player?.start()
        pool.autoResume()
    }

    fun release() {
        player?.release(); player = null
        pool.release()
    }

    /** Escribe un WAV mono PCM16 a 22050 Hz. */
    private fun writeWav(f: File, samples: ShortArray) {
        // 44 header bytes plus 2 bytes per 16-bit sample.
        val bb = ByteBuffer.allocate(samples.size * 2 + 44).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray()).putInt(samples.size * 2 + 36)
        bb.put("WAVE".toByteArray())
        bb.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(Synth.RATE).putInt(Synth.RATE * 2).putShort(2).putShort(16)
        bb.put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { bb.putShort(it) }
        // The file is written under a temporary name and then renamed, so an interrupted write
        // does not leave a file that the `exists()` checks would reuse.
        val tmp = File(f.path + ".tmp")
        tmp.outputStream().use { it.write(bb.array()) }
        tmp.renameTo(f)
    }
}
