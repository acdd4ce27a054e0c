package com.example.turbo

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * What the player asks for, written by the UI thread and read by [Game.update] each frame.
 * [turbo], [brake] and [steer] (-1 left .. 1 right) are held; the presses are each consumed once;
 * taps are [x, y] in view units, queued until [pollTap] takes them.
 */
class Input {
    @Volatile var turbo = false
    @Volatile var brake = false
    @Volatile var steer = 0f
    @Volatile private var nav = 0
    @Volatile private var confirm = false
    @Volatile private var back = false
    @Volatile private var start = false
    @Volatile private var pause = false
    private val taps = ConcurrentLinkedQueue<FloatArray>()

    /** Queues a menu move: 1 up, 2 down, 3 left, 4 right. */
    fun nav(code: Int) { nav = code }
    fun confirm() { confirm = true }
    fun back() { back = true }
    fun start() { start = true }
    fun requestPause() { pause = true }
    fun tap(x: Float, y: Float) { taps.add(floatArrayOf(x, y)) }

    fun consumeNav(): Int = nav.also { nav = 0 }
    fun consumeConfirm(): Boolean = confirm.also { confirm = false }
    fun consumeBack(): Boolean = back.also { back = false }
    fun consumeStart(): Boolean = start.also { start = false }
    fun consumePauseRequest(): Boolean = pause.also { pause = false }
    fun pollTap(): FloatArray? = taps.poll()
    fun clearTaps() = taps.clear()
}
