package com.example.turbo

import android.app.Activity
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

/**
 * The game's screen: each frame it steps [game], hands its sounds and music to [audio] and draws
 * it; touches and keys become [input]. [onUnlock] runs when the game asks to be unlocked.
 */
class GameView(
    private val activity: Activity,
    private val game: Game,
    private val input: Input,
    private val audio: Audio,
    private val onUnlock: () -> Unit
) : View(activity) {
    private val renderer = Renderer()
    private var lastFrame = 0L
    /** Zones held by each finger down (by pointer id) and by keys. */
    private val fingers = HashMap<Int, Zone>()
    private val keys = HashSet<Zone>()

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w > 0) game.viewH = h * VIEW_W / w
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // Capped so that a stall is not a jump.
        val dt = if (lastFrame == 0L) 0f else ((now - lastFrame) / 1000f).coerceAtMost(0.05f)
        lastFrame = now
        game.update(dt)
        game.sounds.forEach(audio::play)
        game.sounds.clear()
        audio.setEngine(game.engineRate)
        audio.setMusic(game.music)
        if (game.purchaseRequest.getAndSet(false)) onUnlock()
        renderer.draw(canvas, game, input, width.toFloat())
        postInvalidateOnAnimation()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val scale = VIEW_W / width
        val layout = TouchLayout(game.viewH)
        val i = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> input.tap(e.getX(i) * scale, e.getY(i) * scale)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> fingers.remove(e.getPointerId(i))
            MotionEvent.ACTION_CANCEL -> fingers.clear()
        }
        if (e.actionMasked != MotionEvent.ACTION_UP && e.actionMasked != MotionEvent.ACTION_CANCEL) {
            for (p in 0 until e.pointerCount) {
                if (e.actionMasked == MotionEvent.ACTION_POINTER_UP && p == i) continue
                fingers[e.getPointerId(p)] = layout.zoneAt(e.getX(p) * scale, e.getY(p) * scale)
            }
        }
        applyHeld()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { input.nav(1); keys.add(Zone.TURBO) }
            KeyEvent.KEYCODE_DPAD_DOWN -> { input.nav(2); keys.add(Zone.BRAKE) }
            KeyEvent.KEYCODE_DPAD_LEFT -> { input.nav(3); keys.add(Zone.LEFT) }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { input.nav(4); keys.add(Zone.RIGHT) }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BUTTON_A -> input.confirm()
            KeyEvent.KEYCODE_BUTTON_START -> input.start()
            // Game.handleBack ignores Back on the main menu: there it closes the app.
            KeyEvent.KEYCODE_BACK -> if (game.state == State.MENU) activity.finish() else input.back()
            else -> return super.onKeyDown(keyCode, event)
        }
        applyHeld()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> keys.remove(Zone.TURBO)
            KeyEvent.KEYCODE_DPAD_DOWN -> keys.remove(Zone.BRAKE)
            KeyEvent.KEYCODE_DPAD_LEFT -> keys.remove(Zone.LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> keys.remove(Zone.RIGHT)
            else -> return super.onKeyUp(keyCode, event)
        }
        applyHeld()
        return true
    }

    /** Sets the held controls from every zone that a finger or a key holds. */
    private fun applyHeld() {
        val held = fingers.values + keys
        input.steer = (if (Zone.RIGHT in held) 1f else 0f) - (if (Zone.LEFT in held) 1f else 0f)
        input.turbo = Zone.TURBO in held
        input.brake = Zone.BRAKE in held
    }
}
