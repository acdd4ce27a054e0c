package com.example.turbo

import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The host's part in runs of the app under Robolectric: media info for MediaPlayer, the launch,
 * the display's frames, and the player's touches and keys.
 */
object Host {
    /** Every MediaPlayer the app created since the last launch. */
    val players = ArrayList<ShadowMediaPlayer>()

    fun launch(): ActivityController<MainActivity> {
        players.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Plays [n] frames of 16 ms, drawing each on [canvas]. */
    fun frames(a: MainActivity, n: Int, canvas: Canvas = Canvas()) = repeat(n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        a.view.draw(canvas)
    }

    /** Frames until [done], for at most [seconds] of real time (the audio loads on its own thread). */
    fun until(a: MainActivity, seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            frames(a, 1); Thread.sleep(5)
        }
        return true
    }

    /** Taps the point ([x], [y]) in view units. */
    fun tap(a: MainActivity, x: Float, y: Float) {
        val s = a.view.width / VIEW_W
        val t = SystemClock.uptimeMillis()
        a.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * s, y * s, 0))
        a.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x * s, y * s, 0))
        frames(a, 1)
    }

    fun tapButton(a: MainActivity, id: String) = a.game.buttons().first { it.id == id }.rect.let {
        tap(a, it.x + it.w / 2, it.y + it.h / 2)
    }

    fun key(a: MainActivity, code: Int) {
        a.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        frames(a, 1)
    }

    /** A private field of [obj], read the way a debugger would. */
    fun <T> field(obj: Any, name: String): T =
        obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj) as T
}
