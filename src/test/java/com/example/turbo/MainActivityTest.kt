/*
 * Drives the activity under Robolectric to check several behaviours: menu navigation by keys, taps
 * and Back, stage selection and activation for a locked stage, held steering controls, pausing
 * when sent to the background, keeping best score and unlocked stages across a relaunch, and audio
 * that follows the activity lifecycle. Host.launch builds the controller, and Host.frames advances
 * the game a given number of frames so that timed changes such as the countdown ending can be
 * observed. Assertions read the game's state through a.game, not the rendered screen.
 */
package com.example.turbo

import android.app.Activity
import android.media.SoundPool
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State.END
import org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new class instance for every test method, so each test starts from its own
     * freshly launched activity.
     */
    private val controller = Host.launch()
    private val a = controller.get()

    /**
     * Shared opening for tests that need a race: Play and then stage 1 must land in the countdown,
     * not straight in play.
     */
    private fun startStageOne() {
        Host.tapButton(a, "play")
        Host.tapButton(a, "stage1")
        assertEquals(State.COUNTDOWN, a.game.state)
    }

    @Test
    fun menusByKeysTapsAndBack() {
        assertEquals("Turbo Carretera", a.getString(R.string.app_name))
        Host.frames(a, 2)
        assertEquals("play", a.game.selectedButtonId)
        // Two Down presses move the selection from play past the middle button to credits, the
        // third of the three menu buttons.
        Host.key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        Host.key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("credits", a.game.selectedButtonId)
        Host.key(a, KeyEvent.KEYCODE_ENTER)
        assertEquals(State.CREDITS, a.game.state)
        // Back from the credits screen returns to the menu instead of leaving the activity.
        Host.key(a, KeyEvent.KEYCODE_BACK)
        assertEquals(State.MENU, a.game.state)
        Host.tapButton(a, "credits")
        Host.tapButton(a, "back")
        // After the tap on back, BUTTON_A leads to the stage list, so play must be the selected
        // button again.
        Host.key(a, KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(State.STAGES, a.game.state)
        // A single Down press lands on stage3, not stage2.
        Host.key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("stage3", a.game.selectedButtonId)
        // The first Back only leaves the stage list; only a Back from the menu finishes the
        // activity.
        Host.key(a, KeyEvent.KEYCODE_BACK)
        assertFalse(a.isFinishing)
        Host.key(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test
    fun stageOneStartsAndALockedStageOpensActivation() {
        Host.tapButton(a, "play")
        Host.tapButton(a, "stage2")
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(ActivationActivity::class.java.name, started.intent.component!!.className)
        // stage2 is locked, so tapping it starts ActivationActivity for a result. A RESULT_OK with
        // no data still leaves the game unlicensed.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertFalse(a.game.licensed)
        Host.tapButton(a, "stage1")
        assertEquals(State.COUNTDOWN, a.game.state)
        // Held controls: steering by the screen's halves and the bottom bar, and by the arrow keys.
        Host.frames(a, 200)
        val x = a.game.player.x
        // Only down events are sent, so both keys stay held: after five frames x has grown and
        // high gear is on.
        a.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        a.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        Host.frames(a, 5)
        assertTrue(a.game.player.x > x && a.game.inHighGear)
        // Going through Host.key must leave these keys released, since the check below expects x
        // to fall and high gear to be off.
        Host.key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        Host.key(a, KeyEvent.KEYCODE_DPAD_UP)
        // A finger held on the left half steers left.
        val s = a.view.width / VIEW_W
        // No up event follows, so the finger stays down for all ten frames.
        a.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f * s, 80f * s, 0))
        // x is sampled after the touch, so the comparison covers only the ten frames of left
        // steering.
        val right = a.game.player.x
        Host.frames(a, 10)
        assertTrue(a.game.player.x < right && !a.game.inHighGear)
    }

    @Test
    fun backgroundPausesTheRace() {
        startStageOne()
        Host.frames(a, 200)
        assertEquals(State.PLAYING, a.game.state)
        // Pausing the controller is enough for the game to reach PAUSED on the next frame.
        // Resuming does not restart the race; that takes a Start button press.
        controller.pause()
        Host.frames(a, 1)
        assertEquals(State.PAUSED, a.game.state)
        controller.resume()
        Host.key(a, KeyEvent.KEYCODE_BUTTON_START)
        assertEquals(State.PLAYING, a.game.state)
    }

    @Test
    fun bestScoreAndUnlockedStageSurviveARestart() {
        startStageOne()
        Host.frames(a, 200)
        // Setting the player's d one unit short of the stage length and running 200 more frames
        // must end stage 1 with a best score recorded.
        a.game.player.d = a.game.stage.length - 1f
        Host.frames(a, 200)
        val best = a.game.progress.best
        assertTrue(best > 0)
        // The activity is torn down completely and a new one launched, so best and unlocked can
        // only match if they were stored outside the activity.
        controller.pause().stop().destroy()
        val again = Host.launch().get()
        assertEquals(best, again.game.progress.best)
        assertEquals(2, again.game.progress.unlocked)
    }

    @Test
    fun soundsAndStageMusicReachAudioAndFollowTheActivity() {
        // Menu music plays before any stage: Host.until waits until some tracked media player
        // reaches STARTED.
        assertTrue(Host.until(a) { Host.players.any { it.state == STARTED } })
        startStageOne()
        Host.frames(a, 200)
        // The audio object and its SoundPool are read through Host.field by name. The sounds are
        // expected as WAV files under audio-v2 in the cache directory.
        val audio: Audio = Host.field(a, "audio")
        val pool: SoundPool = Host.field(audio, "pool")
        val dir = File(a.cacheDir, "audio-v2")
        // After 200 frames of stage 1, the click, beep and go effects and the engine sound must
        // all have been played from that directory.
        for (s in listOf("click", "beep", "go")) assertTrue(s, shadowOf(pool).wasPathPlayed(File(dir, "sfx_$s.wav").path))
        assertTrue(shadowOf(pool).wasPathPlayed(File(dir, "engine.wav").path))
        // The last media player created is taken as the stage music, which for stage 1 must come
        // from music_city.wav.
        val music = Host.players.last()
        assertEquals(DataSource.toDataSource(File(dir, "music_city.wav").path), music.dataSource)
        assertEquals(STARTED, music.state)
        // The music pauses with the activity, starts again on resume and reaches END once the
        // activity is destroyed.
        controller.pause()
        assertEquals(PAUSED, music.state)
        controller.resume()
        assertEquals(STARTED, music.state)
        controller.pause().stop().destroy()
        assertEquals(END, music.state)
    }
}
