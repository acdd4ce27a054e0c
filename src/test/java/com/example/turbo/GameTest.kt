/*
 * Drives Game on the JVM with in-memory storage and seed 7, stepping it in 1/60 s frames. Tests
 * move through menus by pressing button ids, write held controls and presses into the shared
 * Input, and read state, sounds, score and progress back. run clears traffic before every frame
 * unless told not to, so the only cars that can be hit are the ones a test places.
 */
package com.example.turbo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Storage kept in memory, for a Game outside Android. */
class MemoryStorage : Storage {
    val values = HashMap<String, Int>()
    override fun getInt(key: String, default: Int) = values[key] ?: default
    override fun putInt(key: String, value: Int) { values[key] = value }
}

class GameTest {
    private val input = Input()
    private val storage = MemoryStorage()
    private val game = Game(input, Progress(storage), seed = 7)

    /** Steps the game [seconds] at 60 fps; [clear] keeps the road free of traffic. */
    private fun run(seconds: Float, clear: Boolean = true) {
        // 3.05 s gives 183 frames, just past the three beeps and the GO.
        repeat((seconds * 60).toInt()) {
            if (clear) game.traffic.clear()
            game.update(1 / 60f)
        }
    }

    private fun race(stage: Int = 1) {
        game.press("play")
        game.press("stage$stage")
        run(3.05f)
        assertEquals(State.PLAYING, game.state)
        // Emptied so that later checks see only the sounds the race itself makes.
        game.sounds.clear()
    }

    @Test
    fun driveStageCountsDownSteersAndScores() {
        game.press("play"); game.press("stage1")
        assertEquals(State.COUNTDOWN, game.state)
        run(3.05f)
        assertEquals(State.PLAYING, game.state)
        assertEquals(3, game.sounds.count { it == Sound.BEEP })
        assertTrue(Sound.GO in game.sounds)
        input.turbo = true
        run(4f)
        assertTrue(game.inHighGear)
        // Four seconds of turbo must reach the high gear and pass 200 km/h.
        assertTrue(game.speedKmh > 200)
        val x = game.player.x
        input.steer = 1f; run(0.15f); input.steer = 0f
        assertTrue(game.player.x > x)
        // A car passed in the next lane is worth 50 on top of the distance.
        val car = TrafficCar(game.player.x - LANE_WIDTH, game.player.d + 30f, TrafficKind.YELLOW, 0f)
        game.traffic.add(car)
        val before = game.score
        run(0.5f, clear = false)
        assertTrue(car.passed)
        // The extra 10 is the least the distance must add in half a second.
        assertTrue(game.score - before >= 50 + 10)
        input.turbo = false; input.brake = true
        run(2f)
        assertEquals(0, game.speedKmh)
    }

    @Test
    fun crashesSpinExplodeRespawnAndSlipOnOil() {
        race()
        val p = game.player
        // Offset 5 units sideways, it still overlaps the player's 8.5-wide car; the test expects a
        // spin and HIT here, while a truck dead ahead explodes the car.
        game.traffic.add(TrafficCar(p.x + 5f, p.d + 2f, TrafficKind.YELLOW, 0f))
        game.update(1 / 60f)
        assertTrue(p.spinTime > 0f && Sound.HIT in game.sounds)
        run(1f)
        assertTrue(p.spinTime <= 0f)
        game.traffic.add(TrafficCar(p.x, p.d + 2f, TrafficKind.TRUCK, 0f))
        game.update(1 / 60f)
        assertTrue(p.exploded && Sound.EXPLOSION in game.sounds)
        // After 1.7 s the car is back on the road's centre line, with invulnerability left.
        run(1.7f)
        assertFalse(p.exploded)
        assertEquals(game.road.center(p.d), p.x, 0.01f)
        assertTrue(p.invuln > 0f)
        run(2f)
        // One second of full left steer ends in another explosion.
        input.steer = -1f; run(1f); input.steer = 0f
        assertTrue(p.exploded)
        // Waits out that explosion and the time after it, then places oil just ahead.
        run(2f); run(2.1f)
        game.oils.add(Oil(p.x, p.d + 3f))
        game.sounds.clear(); game.update(1 / 60f)
        assertTrue(p.spinTime > 0f && Sound.SKID in game.sounds)
    }

    @Test
    fun oilSlicksComeFromStageThreeOn() {
        race(1)
        input.turbo = true
        // 1200 frames of turbo make 20 s; stage 1 must put no oil on the road in that time.
        assertTrue((1..1200).none { game.traffic.clear(); game.update(1 / 60f); game.oils.isNotEmpty() })
        // Stage 3 starts only with a licence and with progress unlocked up to it.
        game.licensed = true; storage.values["unlocked"] = 3
        game.press("menu"); game.press("play")
        race(3)
        assertTrue((1..1200).any { game.traffic.clear(); game.update(1 / 60f); game.oils.isNotEmpty() })
    }

    @Test
    fun fuelDrainsRefillsAndRunningDryEndsTheGame() {
        race()
        run(20f)
        assertTrue(game.fuel < 90f)
        val fuel = game.fuel; val score = game.score
        game.traffic.add(TrafficCar(game.player.x, game.player.d + 2f, TrafficKind.FUEL, 0f))
        game.update(1 / 60f)
        assertEquals(minOf(100f, fuel + Game.FUEL_PER_CAR), game.fuel, 0.1f)
        assertTrue(game.score >= score + 1000)
        assertEquals("+GASOLINA", game.texts.single().text)
        assertTrue(Sound.FUEL in game.sounds)
        // Two more minutes with no refills must empty the tank.
        run(120f)
        assertEquals(State.GAME_OVER, game.state)
        assertEquals("¡Te quedaste sin gasolina!", game.endReason)
        // Game over saves the score as the best and flags it as new.
        assertEquals(game.score, game.progress.best)
        assertTrue(game.newBest)
        assertEquals(listOf("REINTENTAR", "MENÚ"), game.buttons().map { it.label })
        game.press("retry")
        assertEquals(State.COUNTDOWN, game.state)
        assertEquals(0, game.score)
    }

    @Test
    fun pauseStopsTheRaceUntilResumed() {
        race()
        input.requestPause(); game.update(1 / 60f)
        assertEquals(State.PAUSED, game.state)
        assertEquals(listOf("CONTINUAR", "REINICIAR", "MENÚ"), game.buttons().map { it.label })
        val d = game.player.d
        run(1f)
        // While paused, a second of frames must not move the car at all.
        assertEquals(d, game.player.d, 0f)
        input.start(); game.update(1 / 60f)
        assertEquals(State.PLAYING, game.state)
        val pause = TouchLayout(game.viewH).pause
        // Taps one unit inside the pause button's top-left corner, in view units.
        input.tap(pause.x + 1f, pause.y + 1f); game.update(1 / 60f)
        assertEquals(State.PAUSED, game.state)
        input.back(); game.update(1 / 60f)
        assertEquals(State.PLAYING, game.state)
        input.back(); game.update(1 / 60f)
        // Down then confirm picks REINICIAR, the second button, which restarts the countdown.
        input.nav(2); input.confirm(); game.update(1 / 60f)
        assertEquals(State.COUNTDOWN, game.state)
        // A pause in the countdown resumes it where it stopped, up to the GO.
        run(1.5f); input.back(); game.update(1 / 60f)
        input.start(); game.update(1 / 60f)
        assertEquals(State.COUNTDOWN, game.state)
        // 1.5 s in, the countdown shows 2, and resuming keeps it there.
        assertEquals(2, game.countdownNumber)
        game.sounds.clear(); run(1.5f)
        assertEquals(State.PLAYING, game.state)
        assertTrue(Sound.GO in game.sounds)
    }

    @Test
    fun stageClearCountsFuelUnlocksAndSavesTheBest() {
        game.licensed = true
        race()
        // One unit short of the finish, so the stage clears within half a second.
        game.player.d = game.stage.length - 1f
        run(0.5f)
        assertEquals(State.STAGE_CLEAR, game.state)
        assertEquals(2, game.progress.unlocked)
        assertTrue(game.fuelBonus > 0)
        // No buttons appear while the fuel bonus is still being counted into the score.
        assertTrue(game.buttons().isEmpty())
        run(3f)
        assertEquals(0, game.fuelBonus)
        // After the count, the saved best equals the score with the bonus in it.
        assertEquals(game.score, game.progress.best)
        assertEquals(listOf("SIGUIENTE FASE", "MENÚ"), game.buttons().map { it.label })
        val score = game.score
        game.press("next")
        assertEquals(2, game.stage.number)
        assertEquals(score, game.score)
        // Unlicensed, the next stage asks to unlock instead.
        game.licensed = false
        // Waits out the stage 2 countdown before jumping to its end.
        run(3.1f)
        game.player.d = game.stage.length - 1f
        run(3f)
        assertEquals("DESBLOQUEAR JUEGO", game.buttons()[0].label)
        game.press("next")
        // The press raises purchaseRequest, which GameView turns into the unlock screen, and the
        // game stays on this screen.
        assertTrue(game.purchaseRequest.get())
        assertEquals(State.STAGE_CLEAR, game.state)
    }

    @Test
    fun lastStageLeadsToTheAllClearScreen() {
        game.licensed = true; storage.values["unlocked"] = 8
        race(8)
        game.player.d = game.stage.length - 1f
        run(4f)
        assertEquals(listOf("final"), game.buttons().map { it.id })
        game.press("final")
        assertEquals(State.ALL_CLEAR, game.state)
        assertEquals(listOf("CRÉDITOS", "MENÚ"), game.buttons().map { it.label })
    }

    @Test
    fun lockedStageAsksToUnlockAndStageOneAlwaysStarts() {
        game.press("play")
        // Without a licence, all eight stage buttons are enabled; a locked one raises
        // purchaseRequest and does not start.
        assertEquals(8, game.buttons().count { it.id.startsWith("stage") && it.enabled })
        game.press("stage2")
        assertTrue(game.purchaseRequest.get())
        assertEquals(State.STAGES, game.state)
        // Licensed, a stage not yet reached is shut and can't be started.
        game.licensed = true
        // With a licence and only stage 1 unlocked, stage 2's button is disabled and pressing it
        // does nothing.
        assertFalse(game.buttons().first { it.id == "stage2" }.enabled)
        game.press("stage2")
        assertEquals(State.STAGES, game.state)
        game.press("stage1")
        assertEquals(State.COUNTDOWN, game.state)
    }
}
