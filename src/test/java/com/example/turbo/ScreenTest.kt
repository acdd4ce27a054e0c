/*
 * Draws real frames with native graphics into a bitmap the size of the view, then checks colours
 * at chosen points. In the menu these are button fills; in a race they are the player car, the
 * road ahead, one HUD point and the turbo touch zone. Host.frames draws into the shared canvas, so
 * each pixel read shows the last frame drawn. pixel scales both coordinates by the view width over
 * VIEW_W.
 */
package com.example.turbo

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches MainActivity, plays the display's part for a few seconds and saves what the
 * screen shows as target/screen.png (the menu) and target/race.png (a race in progress).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    private val a = Host.launch().get()
    private val bitmap = Bitmap.createBitmap(a.view.width, a.view.height, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)

    /** The colour at ([x], [y]) in view units. */
    private fun pixel(x: Float, y: Float) = bitmap.getPixel((x * a.view.width / VIEW_W).toInt(), (y * a.view.width / VIEW_W).toInt())

    /**
     * The path is relative to the working directory, and opening the stream fails if target does
     * not exist.
     */
    private fun save(name: String) = File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

    @Test
    fun menuComesUpOverTheDemoDriveAndARaceShowsRoadCarAndHud() {
        // After 180 frames the menu must be up, while the demo drive behind it has moved the
        // player's d past 150.
        Host.frames(a, 180, canvas)
        save("screen.png")
        val g = a.game
        assertEquals(State.MENU, g.state)
        assertTrue(g.player.d > 150f)
        assertEquals(listOf("JUGAR", "DESBLOQUEAR JUEGO", "CRÉDITOS"), g.buttons().map { it.label })
        val play = g.buttons()[0].rect
        // Each button is sampled one unit inside its left edge at mid-height: the selected play
        // button must be 0xFFFFB300 and the unselected credits button BUTTON_DARK.
        assertEquals(argb(0xFFFFB300), pixel(play.x + 1f, play.y + play.h / 2))
        val credits = g.buttons()[2].rect
        assertEquals(BUTTON_DARK, pixel(credits.x + 1f, credits.y + credits.h / 2))

        Host.tapButton(a, "play")
        Host.tapButton(a, "stage1")
        Host.frames(a, 240, canvas)
        save("race.png")
        assertEquals(State.PLAYING, g.state)
        // Traffic is cleared and one more frame drawn, so no other car can cover the player's
        // pixel.
        g.traffic.clear()
        Host.frames(a, 1, canvas)
        assertEquals(CAR_PLAYER, pixel(g.player.x, g.playerY))
        // A point 30 units ahead in lane 0, checked 30 units above the player, must be one of the
        // two asphalt shades.
        val lane = g.road.laneX(g.player.d + 30f, 0)
        assertTrue(pixel(lane, g.playerY - 30f) in listOf(ASPHALT, ASPHALT_DARK))
        assertEquals(GREEN_OK, pixel(58f, 11f))
        // A new TouchLayout built from the game's viewH must place the turbo zone exactly where
        // the frame drew it in ASPHALT_DARK.
        val turbo = TouchLayout(g.viewH).buttonRect(Zone.TURBO)
        assertEquals(ASPHALT_DARK, pixel(turbo.x + 1f, turbo.y + turbo.h / 2))
    }
}
