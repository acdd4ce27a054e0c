/*
 * Runs a top-down racing game in a resolution-independent space: menus, countdown, driving
 * physics, traffic, oil slicks, fuel and scoring. A host calls update(dt) each frame. It reads the
 * queued input once, routes taps and keys either to the pause area or to the menu buttons,
 * advances the logic for the current state, and then ages particles and floating texts. Positions
 * are kept as x across the road and d along it, while the player sits at the fixed screen row
 * playerY, so spawn and removal windows are derived from d, playerY and viewH. Every state change
 * goes through changeState, and sounds are queued in a list rather than played here.
 */
package com.example.turbo

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random

/**
 * Game state and logic. The viewport is [VIEW_W] virtual units wide; its height is [viewH].
 * All physics run in that resolution-independent space (speeds in u/s).
 */
class Game(
    private val input: Input,
    val progress: Progress,
    seed: Long = System.nanoTime()
) {
    /**
     * Every random choice (lanes, car kinds, gaps, oil, particles) comes from this seeded
     * generator, so the same seed with the same inputs and dt values replays the same run.
     */
    private val rng = Random(seed)
    val player = PlayerCar()
    val traffic = ArrayList<TrafficCar>()
    val oils = ArrayList<Oil>()
    val particles = ArrayList<Particle>()
    val texts = ArrayList<FloatText>()
    /**
     * Game only ever appends to this list.
     */
    val sounds = ArrayList<Sound>()

    /**
     * Kept as a float so fractional distance points accumulate between frames; score exposes the
     * truncated value.
     */
    private var scoreF = 0f
    /**
     * Stays within 0..100: it drains by stage.fuelDrain per second, loses 5 on an explosion and
     * gains FUEL_PER_CAR capped at 100.
     */
    var fuel = 100f; private set
    var clock = 0f; private set          // monotonic clock for decorative animation
    var fuelBonus = 0; private set       // leftover fuel awarded at the end of a stage
    /**
     * Seconds of screen shake left: 0.6 after an explosion, 0.25 after a bump, and decreased in
     * updateEffects.
     */
    var shake = 0f; private set
    var newBest = false; private set
    /**
     * Volatile, so a read on another thread sees the latest write.
     */
    @Volatile var state = State.MENU; private set
    /** True while the turbo boost (second gear) is in effect. */
    val inHighGear get() = input.turbo && state == State.PLAYING && !player.exploded

    /** Engine sound rate; zero when the engine is silent. */
    val engineRate: Float get() =
        if ((state != State.PLAYING && state != State.COUNTDOWN && state != State.STAGE_CLEAR) || player.exploded) 0f
        else player.speed / (HIGH_GEAR_KMH / KMH) * 1.5f + 0.55f

    /** Background music track matching the current state/stage. */
    val music: Music get() = when (state) {
        State.MENU, State.STAGES, State.CREDITS, State.ALL_CLEAR -> Music.MENU
        // The stage theme picks the track, and two theme pairs share a track.
        State.COUNTDOWN, State.PLAYING, State.PAUSED -> when (stage.theme) {
            Theme.SABANA -> Music.CITY
            Theme.MONTANA -> Music.MOUNTAIN
            Theme.LLANO -> Music.LLANO
            Theme.CAFETAL, Theme.RIO -> Music.BRIDGE
            Theme.MELGAR, Theme.COSTA -> Music.COAST
        }
        else -> Music.NONE
    }
    var stage = Stages.all[0]; private set

    val road: Road get() = stage.road
    /**
     * Mutable so the layout can follow the screen; playerY, the spawn and removal windows and the
     * button positions all derive from it.
     */
    var viewH: Float = 210f // viewport height in virtual units
    /**
     * With the default 210 this gives 162, so 162 units of road are visible ahead of the player
     * and 48 behind.
     */
    val playerY get() = viewH - 26f - 22f
    var endReason = ""; private set
    var selection = 0; private set
    var stateTimer = 0f; private set
    /**
     * startStage sets this to 4, so the first countdown number, 3, beeps.
     */
    private var lastCountdownBeep = 0
    /** State and timer that CONTINUAR goes back to, so a paused countdown goes on where it stopped. */
    private var pausedFrom = State.PLAYING
    private var pausedTimer = 0f
    /** True when the app has been unlocked. Until it is, only stage 1 can be played. */
    @Volatile var licensed = false
    /** Set when the player asks to unlock the game. */
    val purchaseRequest = AtomicBoolean(false)

    // spawn progress along the road
    private var nextTrafficD = 0f
    /**
     * Distance at which the next fuel car appears, first set to 900 units into a stage.
     */
    private var nextFuelCarD = 0f
    /**
     * Distance at which the next oil slick appears; Float.MAX_VALUE means the stage has none.
     */
    private var nextOilD = 0f
    /**
     * Seconds left before the exploded player respawns.
     */
    private var explodeTimer = 0f

    val score get() = scoreF.toInt()
    val speedKmh get() = (player.speed * KMH).toInt() // display units
    val progressFraction get() = (player.d / stage.length).coerceIn(0f, 1f)

    /** Whether the player may start/play the given stage (stage 1 always; the rest after unlocking). */
    fun canPlay(n: Int) = n == 1 || (licensed && n <= progress.unlocked)

    /**
     * Input is read once at the top, so a press applies to the state the frame began in. The
     * per-state logic then runs for whatever state the input left.
     */
    fun update(dt: Float) {
        clock += dt
        stateTimer += dt
        val nav = input.consumeNav()
        val confirm = input.consumeConfirm()
        val back = input.consumeBack()
        val start = input.consumeStart()
        val pause = input.consumePauseRequest()

        if (state == State.PLAYING || state == State.COUNTDOWN) {
            // touch pause and on-screen controls
            var p = start || back || pause
            // All queued taps are drained. While driving, only a tap on the pause area counts and
            // the others are dropped.
            while (true) {
                val t = input.pollTap() ?: break
                if (TouchLayout(viewH).pause.contains(t[0], t[1], 2f)) p = true
            }
            // Returning here also skips the effects update for this frame.
            if (p) { changeState(State.PAUSED); return }
        } else {
            if (back) handleBack()
            // In the pause menu start resumes; elsewhere it acts as a confirm.
            if (start && state == State.PAUSED) press("resume")
            else handleMenuInput(nav, confirm || start)
            while (true) {
                val t = input.pollTap() ?: break
                // The button list is rebuilt for each tap, so a tap that changes state is matched
                // against the new state's buttons for any later taps in the same frame.
                buttons().firstOrNull { it.enabled && it.rect.contains(t[0], t[1]) }?.let { press(it.id) }
            }
        }

        when (state) {
            // Behind the menus a demo drive keeps the road and traffic moving.
            State.MENU, State.STAGES, State.CREDITS, State.ALL_CLEAR -> updateDemo(dt)
            State.COUNTDOWN -> updateCountdown(dt)
            State.PLAYING -> updatePlaying(dt)
            // Pause and game over freeze the world, but effects still age.
            State.PAUSED -> Unit
            State.STAGE_CLEAR -> updateStageClear(dt)
            State.GAME_OVER -> Unit
        }
        updateEffects(dt)
    }

    /**
     * Every state change resets the timer and the menu cursor; pausing first keeps the state and
     * timer that resuming restores.
     */
    private fun changeState(s: State) {
        // The state and timer are saved before pausing so that resume can restore them.
        if (s == State.PAUSED) { pausedFrom = state; pausedTimer = stateTimer }
        state = s; stateTimer = 0f; selection = 0
    }

    fun handleBack() {
        when (state) {
            State.MENU -> Unit
            State.STAGES, State.CREDITS, State.ALL_CLEAR, State.STAGE_CLEAR, State.GAME_OVER -> goMenu()
            State.COUNTDOWN, State.PLAYING -> changeState(State.PAUSED)
            State.PAUSED -> press("resume")
        }
    }

    private fun goMenu() {
        // The stage is reset to the first one, and traffic and oil are cleared, while particles
        // are left to expire.
        saveBest(); stage = Stages.all[0]; player.exploded = false
        changeState(State.MENU); traffic.clear(); oils.clear()
    }

    // ---- UI ----
    fun buttons(): List<UiButton> {
        // Menu columns are centred: with a width of 64, x = (VIEW_W - 64) / 2.
        val w = 64f; val h = 14f; val x = (VIEW_W - w) / 2
        val back = UiButton("back", UiRect(25f, viewH - 24f, 50f, 13f), "VOLVER")
        return when (state) {
            State.MENU -> if (licensed)
                buttonsColumn(x, h, w, viewH * 0.66f, "play" to "JUGAR", "credits" to "CRÉDITOS")
            else
                buttonsColumn(x, h, w, viewH * 0.64f, "play" to "JUGAR", "unlock" to "DESBLOQUEAR JUEGO", "credits" to "CRÉDITOS")
            State.STAGES -> {
                val top = 40f
                // With viewH 210: (210 - 40 - 34) / 4 - 5 = 29, which is under 40, so cells are 29
                // high. Cells sit in two columns at x 5 and 51, two per row.
                val cellH = minOf(40f, (viewH - top - 34f) / 4f - 5f)
                Stages.all.mapIndexed { i, def ->
                    UiButton("stage${def.number}", UiRect(5f + (i % 2) * 46f, top + (i / 2) * (cellH + 5f), 44f, cellH),
                        def.name, enabled = canPlay(def.number) ||
                                (!licensed && def.number > 1)) // a locked stage still prompts the unlock
                } + back
            }
            State.CREDITS -> listOf(back)
            State.ALL_CLEAR -> buttonsColumn(x, h, w, viewH * 0.62f, "credits" to "CRÉDITOS", "menu" to "MENÚ")
            State.PAUSED -> buttonsColumn(x, h, w, viewH * 0.42f, "resume" to "CONTINUAR", "restart" to "REINICIAR", "menu" to "MENÚ")
            // While stage clear shows, the buttons stay hidden for the first second and until the
            // fuel bonus has been counted down.
            State.STAGE_CLEAR -> if (stateTimer < 1f || fuelBonus > 0) emptyList()
            else if (stage.number < Stages.all.size) buttonsColumn(x, h, w, viewH * 0.60f,
                "next" to if (licensed) "SIGUIENTE FASE" else "DESBLOQUEAR JUEGO", "menu" to "MENÚ")
            else buttonsColumn(x, h, w, viewH * 0.60f, "final" to "CONTINUAR")
            State.GAME_OVER -> buttonsColumn(x, h, w, viewH * 0.60f, "retry" to "REINTENTAR", "menu" to "MENÚ")
            else -> emptyList()
        }
    }

    /** Builds a vertical column of menu buttons starting at [top]. */
    private fun buttonsColumn(x: Float, h: Float, w: Float, top: Float, vararg items: Pair<String, String>): List<UiButton> =
        items.mapIndexed { i, (id, label) -> UiButton(id, UiRect(x, top + i * (h + 5f), w, h), label) }

    private fun handleMenuInput(nav: Int, confirm: Boolean) {
        // selection indexes this list of enabled buttons only, so disabled stages are skipped by
        // the cursor.
        val list = buttons().filter { it.enabled }
        if (list.isEmpty()) return
        // On the stage grid, codes 1 and 2 move by two entries (one row of two cells), while codes
        // 3 and 4 always move by one.
        val step = when (nav) {
            3 -> -1
            1 -> if (state == State.STAGES) -2 else -1
            2 -> if (state == State.STAGES) 2 else 1
            4 -> 1
            else -> 0
        }
        if (step != 0) { selection = (selection + step).coerceIn(0, list.size - 1); sounds.add(Sound.CLICK) }
        // Clamped even with no movement, because the list may have shrunk since the last frame,
        // for example after a state change.
        selection = selection.coerceIn(0, list.size - 1)
        if (confirm) press(list[selection].id)
    }

    /** Id of the currently selected enabled button, if any. */
    val selectedButtonId: String? get() = buttons().filter { it.enabled }.getOrNull(selection)?.id

    /** Activates the button with the given [id] (keyboard confirm, touch or mouse). */
    fun press(id: String) {
        // The click is queued for every id, including ids that match no branch.
        sounds.add(Sound.CLICK)
        when {
            id == "play" -> changeState(State.STAGES)
            id == "credits" -> changeState(State.CREDITS)
            id == "back" || id == "menu" -> goMenu()
            id == "unlock" -> purchaseRequest.set(true)
            id.startsWith("stage") -> {
                // Ids are "stage" followed by the 1-based stage number, so stage n is at index n -
                // 1.
                val n = id.removePrefix("stage").toInt()
                if (canPlay(n)) startStage(Stages.all[n - 1], false)
                else if (!licensed) purchaseRequest.set(true)
            }
            // changeState zeroes stateTimer, so the saved timer has to be restored after it; a
            // paused countdown then goes on from the same second.
            id == "resume" -> { changeState(pausedFrom); stateTimer = pausedTimer }
            id == "restart" || id == "retry" -> startStage(stage, false)
            id == "next" -> if (canPlay(stage.number + 1))
                // stage.number is 1-based, so index stage.number is the following stage: stage 2
                // leads to index 2, which is stage 3. The minOf keeps the index in range on the
                // last stage.
                startStage(Stages.all[minOf(stage.number, Stages.all.size - 1)], true) // keep score
            else purchaseRequest.set(true)
            id == "final" -> { saveBest(); changeState(State.ALL_CLEAR) }
        }
    }

    // ---- demo (menus) ----
    private fun updateDemo(dt: Float) {
        // The demo drives at a fixed 80 u/s with collisions off.
        player.speed = 80f
        player.d += player.speed * dt
        spawnTraffic(); updateTraffic(dt, false)
    }

    // ---- game ----
    fun startStage(def: StageDef, keepScore: Boolean) {
        stage = def
        // The player starts in the middle lane: with 3 lanes, 3 / 2 = lane 1.
        player.d = 0f; player.x = road.laneX(0f, road.lanes(0f) / 2)
        player.speed = 0f; player.vx = 0f; player.tilt = 0f
        player.spinTime = 0f; player.angle = 0f; player.exploded = false; player.invuln = 0f
        if (!keepScore) scoreF = 0f
        fuel = 100f; fuelBonus = 0; shake = 0f; newBest = false
        traffic.clear(); oils.clear(); particles.clear(); texts.clear()
        // pre-spawn the first cars already on screen
        var d = 80f
        // player.d is 0 here, so d is absolute. Cars are placed every trafficGap from 80 up to
        // just past playerY, keeping clear of the player's lane.
        while (d < playerY + 20f) { trySpawn(d, avoidX = player.x); d += def.trafficGap }
        // nextTrafficD of 0 makes the first driving frame spawn a car just past the top edge.
        nextTrafficD = 0f; nextFuelCarD = 900f
        // An oilEvery of zero or less disables oil for the stage.
        nextOilD = if (def.oilEvery > 0) def.oilEvery else Float.MAX_VALUE
        lastCountdownBeep = 4
        input.clearTaps()
        changeState(State.COUNTDOWN)
    }

    private fun updateCountdown(dt: Float) {
        val n = countdownNumber
        // countdownNumber shows 3, 2 and 1 during seconds 0, 1 and 2. Remembering the last number
        // beeped stops a repeat beep within a second, including after a resume.
        if (n in 1..3 && n != lastCountdownBeep) { lastCountdownBeep = n; sounds.add(Sound.BEEP) }
        updateTraffic(dt, collide = false) // traffic keeps moving; collisions are off
        if (stateTimer >= 3f) {
            sounds.add(Sound.GO)
            changeState(State.PLAYING)
        }
    }

    /**
     * For example, stateTimer 1.4 gives 3 - 1 = 2.
     */
    val countdownNumber get() = 3 - stateTimer.toInt()

    private fun updatePlaying(dt: Float) {
        val p = player
        // Fuel drains even while the wreck is burning.
        fuel = (fuel - stage.fuelDrain * dt).coerceAtLeast(0f)
        if (p.invuln > 0f) p.invuln -= dt

        // While exploded the player does not move; fire puffs appear on about half the frames
        // until explodeTimer runs out. Running out of fuel here ends the game at once.
        if (p.exploded) {
            explodeTimer -= dt
            if (rng.nextFloat() < 0.5f) puff(p.x, p.d, ParticleKind.FIRE)
            updateTraffic(dt, collide = false)
            if (explodeTimer <= 0f) respawn()
            if (fuel <= 0f) { gameOver("¡Te quedaste sin gasolina!") }
            return
        }

        // --- longitudinal speed (a small end-of-fuel tail, not a hard stop) ---
        val cruising = LOW_GEAR_KMH / KMH
        val maxSpeed = HIGH_GEAR_KMH / KMH
        // The branches are in priority order: no fuel, then spinning, then brake, then turbo, then
        // cruise.
        if (fuel <= 0f) {
            p.speed = max(0f, p.speed - 70f * dt) // rolls to a stop without fuel
        } else if (p.spinTime > 0f) {
            p.speed = max(0f, p.speed - 60f * dt)
        } else if (input.brake) {
            p.speed = max(0f, p.speed - 170f * dt)
        } else if (input.turbo) {
            // Turbo accelerates at 30 u/s² below half the cruising speed and at 65 above it, up to
            // maxSpeed.
            p.speed = min(maxSpeed, p.speed + (if (p.speed < cruising * 0.5f) 30f else 65f) * dt)
        } else {
            // engine/friction tends to the cruising regime
            if (p.speed < cruising) p.speed = min(cruising, p.speed + 60f * dt)
            else p.speed = max(cruising, p.speed - 70f * dt)
        }

        // --- lateral position (with damped inertia) ---
        if (p.spinTime > 0f) {
            p.spinTime -= dt
            // While spinning, steering is ignored and the car drifts sideways at 20 u/s in
            // spinDir.
            p.angle += p.spinDir * 900f * dt // full spin while it lasts
            p.vx = p.spinDir * 20f
            if (p.spinTime <= 0f) p.angle = 0f // straightens out when it stops spinning
        } else {
            // The target lateral speed grows with forward speed: at full steer it is 50 u/s at
            // rest and 72 u/s at 100 u/s.
            val target = input.steer * (p.speed * 0.22f + 50f)
            // At 60 fps (dt about 0.0167) a fifth of the gap to the target is closed each frame;
            // the clamp to 1 stops overshoot on long frames.
            val resp = minOf(1f, 12f * dt)
            p.vx += (target - p.vx) * resp
        }
        p.x += p.vx * dt
        // A lateral speed of 90 u/s gives full tilt.
        p.tilt = (p.vx / 90f).coerceIn(-1f, 1f)

        // --- advance and check collisions ---
        val prevD = p.d
        p.d += p.speed * dt
        // Using 0.4 of the width lets the car overhang each road edge by a tenth of its width
        // before it explodes.
        val half = p.w / 2f * 0.8f // a bit of margin against the road edges
        if (p.x - half < road.left(p.d) || p.x + half > road.right(p.d)) { explode(); return }
        // Each unit of distance is worth 0.1 points: 100 units give 10.
        scoreF += (p.d - prevD) * 0.1f

        spawnTraffic(); spawnOil(); updateTraffic(dt, collide = true)
        // A hit during updateTraffic can explode the player or change state, so the frame ends
        // here.
        if (state != State.PLAYING || p.exploded) return
        checkOil()

        // The game ends only once the car has nearly stopped, so an empty tank still coasts.
        if (fuel <= 0f && p.speed < 1f) { gameOver("¡Te quedaste sin gasolina!"); return }
        if (p.d >= stage.length) stageClear()
    }

    private fun explode() {
        val p = player
        p.exploded = true; p.speed = 0f; p.spinTime = 0f; p.angle = 0f
        // An explosion costs 5 fuel and lasts 1.6 s before respawn.
        explodeTimer = 1.6f; fuel = (fuel - 5f).coerceAtLeast(0f); shake = 0.6f
        sounds.add(Sound.EXPLOSION)
        repeat(18) { puff(p.x, p.d, ParticleKind.FIRE) }
        repeat(10) { puff(p.x, p.d, ParticleKind.SMOKE) }
    }

    private fun respawn() {
        val p = player
        p.exploded = false; p.x = road.center(p.d); p.vx = 0f; p.invuln = 2f
        // The player respawns at the road centre with 2 s of invulnerability. Non-fuel cars from
        // 30 behind to 120 ahead are removed.
        traffic.removeAll { it.d > p.d - 30f && it.d < p.d + 120f && it.kind != TrafficKind.FUEL } // clear exit space
    }

    // ---- traffic ----
    private fun spawnTraffic() {
        val p = player
        // keep a lead of traffic ahead of the player
        while (nextTrafficD < p.d) {
            trySpawn(p.d + playerY + 30f)
            nextTrafficD += stage.trafficGap * (0.6f + rng.nextFloat() * 0.8f)
        }
        // fuel cars
        if (state == State.PLAYING && nextFuelCarD < p.d) {
            trySpawn(p.d + playerY + 30f, TrafficKind.FUEL)
            nextFuelCarD = p.d + 1500f + rng.nextFloat() * 900f
        }
    }

    private fun trySpawn(d: Float, kind: TrafficKind? = null, avoidX: Float? = null) {
        val lanes = road.lanes(d)
        // Lanes are tried in random order and the first acceptable one gets the car, so a call
        // adds at most one car and possibly none.
        for (lane in (0 until lanes).shuffled(rng)) {
            val x = road.laneX(d, lane)
            if (avoidX != null && abs(x - avoidX) < LANE_WIDTH * 0.7f) continue
            if (traffic.any { abs(it.x - x) < LANE_WIDTH * 0.7f && abs(it.d - d) < 45f }) continue
            if (oils.any { abs(it.x - x) < LANE_WIDTH * 0.7f && abs(it.d - d) < 40f }) continue
            val occupied = (0 until lanes).count { l -> l != lane &&
                    traffic.any { abs(it.x - road.laneX(d, l)) < LANE_WIDTH * 0.7f && abs(it.d - d) < 50f } }
            // This returns from the whole call, not just this lane. With 3 lanes, if both other
            // lanes hold a car within 50 units, nothing spawns.
            if (occupied >= lanes - 1) return // always keep one lane free
            val r = rng.nextInt(100)
            // Kinds come from stacked percentage bands. For example, redPct 20, bluePct 30 and
            // truckPct 10 give red for 0-19, blue for 20-49, truck for 50-59 and yellow for the
            // rest.
            val k = kind ?: when (r) {
                in 0 until stage.redPct -> TrafficKind.RED
                in stage.redPct until stage.redPct + stage.bluePct -> TrafficKind.BLUE
                in (stage.redPct + stage.bluePct) until (stage.redPct + stage.bluePct + stage.truckPct) -> TrafficKind.TRUCK
                else -> TrafficKind.YELLOW
            }
            // Speed is uniform over the stage's range, and trucks get 80 % of it.
            val baseSpeed = stage.trafficSpeed.start + rng.nextFloat() * (stage.trafficSpeed.endInclusive - stage.trafficSpeed.start)
            val speed = baseSpeed * (if (k == TrafficKind.TRUCK) 0.8f else 1f)
            traffic.add(TrafficCar(x, d + k.h / 2f, k, speed))
            return
        }
    }

    private fun updateTraffic(dt: Float, collide: Boolean) {
        val p = player
        // Cars are kept from 40 units below the bottom edge to 400 units past the top.
        val minD = p.d - (viewH - playerY) - 40f
        val maxD = p.d + playerY + 400f
        for (c in traffic) {
            if (c.knocked) {
                c.x += c.vx * dt; c.angle += c.spin * dt; c.speed *= (1f - min(1f, dt * 2f))
                c.d += c.speed * dt
                // A knocked car slides and spins, loses speed at a rate of 2 per second, and is
                // removed once it falls behind or leaves the screen sideways.
                if (c.d < minD || c.x < -20f || c.x > VIEW_W + 20f) c.remove = true
                continue
            }
            // longitudinal braking by keeping a gap to the car ahead in the same lane
            for (other in traffic) {
                if (other === c || other.knocked) continue
                if (abs(other.x - c.x) > LANE_WIDTH * 0.6f) continue
                val gap = other.d - c.d
                // A follower matches the leader's speed once the gap between them drops under 10.
                // For example, two cars 20 high with centres 28 apart have 8 left, so the follower
                // slows.
                if (gap > 0f && gap - (c.h + other.h) / 2f < 10f) c.speed = min(c.speed, other.speed)
            }
            // move with the road's bends
            val before = road.center(c.d)
            c.d += c.speed * dt
            // Shifting x by the change in road centre keeps each car in its lane through bends.
            c.x += road.center(c.d) - before
            // behavior: blue cars change lanes; red cars drift toward the player
            val nearPlayer = c.d > p.d - 20f && c.d < p.d + playerY
            when (c.kind) {
                TrafficKind.BLUE -> laneChange(c, dt, nearPlayer)
                TrafficKind.RED -> if (nearPlayer && state == State.PLAYING && p.spinTime <= 0f)
                    // Red cars shadow 85 % of the player's lateral speed while in range and the
                    // player is not spinning.
                    c.x += p.vx * 0.85f * dt
                else -> {}
            }
            // sliding sideways (after impacts)
            if (c.vx != 0f) { c.x += c.vx * dt; c.vx *= (1f - min(1f, 4f * dt)) }
            val cMargin = c.w / 2f + 1f
            // The clamp keeps cars on the road, 1 unit inside the edges.
            c.x = c.x.coerceIn(road.left(c.d) + cMargin, road.right(c.d) - cMargin)
            // out of range (behind or very far ahead): remove
            if (c.d < minD || c.d > maxD) { c.remove = true; continue }
            if (!collide || c.remove) continue
            if (c.overlaps(p.x, p.d, p.w, p.h)) hit(c)
            // After a hit that ends play or explodes the player, the remaining cars are left
            // unmoved this frame, but removal below still runs.
            if (state != State.PLAYING || p.exploded) break
            // passed: +50
            if (!c.passed && c.d + c.h / 2f < p.d - p.h / 2f) {
                c.passed = true
                if (c.kind != TrafficKind.FUEL) scoreF += 50f
            }
        }
        // Removal is deferred because removing from an ArrayList while iterating it with a for
        // loop throws ConcurrentModificationException.
        traffic.removeAll { it.remove }
    }

    private fun laneChange(c: TrafficCar, dt: Float, nearPlayer: Boolean) {
        // A blue car changes lanes at most once: when 0 to 130 units ahead of the player, it picks
        // a direction away from the nearer edge (random in the middle), blinks for 0.5 s, then
        // moves one lane over.
        if (!c.changed) {
            if (nearPlayer && c.d - player.d < 130f && c.d > player.d && state == State.PLAYING) {
                c.changed = true
                val dir = when {
                    c.x - LANE_WIDTH < road.left(c.d) + c.w / 2f -> 1f
                    c.x + LANE_WIDTH > road.right(c.d) - c.w / 2f -> -1f
                    else -> if (rng.nextBoolean()) 1f else -1f
                }
                c.targetX = dir * LANE_WIDTH
                c.blink = 0.5f
            }
        } else {
            if (c.blink > 0f) { c.blink -= dt; return }
            if (c.targetX != 0f) {
                // The car moves at 26 u/s and never passes its target, because the step is capped
                // at the remaining offset.
                val step = sign(c.targetX) * minOf(abs(c.targetX), 26f * dt)
                c.x += step; c.targetX -= step
            }
        }
    }

    private fun hit(c: TrafficCar) {
        val p = player
        when (c.kind) {
            TrafficKind.FUEL -> {
                c.remove = true
                // Fuel cars are collected even during invulnerability and give 14 fuel, capped at
                // 100, plus 1000 points.
                fuel = min(100f, fuel + FUEL_PER_CAR)
                scoreF += 1000f
                texts.add(FloatText(c.x, c.d, "+GASOLINA", 0xFF69F0AE.toInt()))
                repeat(12) { puff(c.x, c.d, ParticleKind.STAR) }
                sounds.add(Sound.FUEL)
            }
            else -> {
                if (p.invuln > 0f) return
                if (c.kind == TrafficKind.TRUCK) {
                    explode() // a truck wipes you out
                } else {
                    // The player spins away from the car, and the car is pushed the other way at
                    // 40 u/s. The player keeps 65 % of its speed and is invulnerable for the spin.
                    val dir = if (p.x < c.x) -1f else 1f
                    p.spinTime = SPIN_TIME; p.spinDir = dir; p.speed *= 0.65f; p.invuln = SPIN_TIME
                    c.vx = -dir * 40f
                    shake = 0.25f
                    sounds.add(Sound.HIT)
                    repeat(6) { puff((p.x + c.x) / 2f, p.d + p.h / 2f, ParticleKind.SPARK) }
                }
            }
        }
    }

    // ---- oil slicks ----
    private fun spawnOil() {
        if (nextOilD > player.d) return
        val d = player.d + playerY + 40f
        val lane = rng.nextInt(road.lanes(d))
        val x = road.laneX(d, lane)
        // If traffic blocks the spot, no slick is placed, but the next distance still advances, so
        // that slick is skipped. Intervals vary from 0.7 to 1.3 times oilEvery.
        if (traffic.none { abs(it.x - x) < LANE_WIDTH && abs(it.d - d) < 40f })
            oils.add(Oil(x, d))
        nextOilD = player.d + stage.oilEvery * (0.7f + rng.nextFloat() * 0.6f)
    }

    private fun checkOil() {
        val p = player
        for (o in oils) {
            // A slick triggers within 6.5 units across and 9 along. The spin follows the current
            // lateral direction, and invulnerability stops it from triggering again mid-spin.
            if (p.spinTime <= 0f && p.invuln <= 0f && abs(o.x - p.x) < 6.5f && abs(o.d - p.d) < 9f) {
                p.spinTime = SPIN_TIME; p.spinDir = if (p.vx >= 0f) 1f else -1f; p.invuln = SPIN_TIME
                sounds.add(Sound.SKID)
            }
        }
        // Slicks more than 200 units behind the player are dropped.
        oils.removeAll { it.d < p.d - 200f }
    }

    // ---- scoring / stages ----
    private fun stageClear() {
        // The bonus is the truncated fuel; the next stage number is recorded as unlocked.
        fuelBonus = fuel.toInt()
        progress.unlocked = maxOf(progress.unlocked, stage.number + 1)
        changeState(State.STAGE_CLEAR)
        sounds.add(Sound.STAGE_CLEAR)
    }

    private fun updateStageClear(dt: Float) {
        val p = player
        p.d += p.speed * dt // keep coasting
        p.spinTime = 0f; p.angle = 0f
        updateTraffic(dt, collide = false)
        // count down the leftover fuel into points
        if (stateTimer > 1f && fuelBonus > 0) {
            // Each update converts up to 2 fuel at 100 points each. For example, 37 fuel takes 19
            // updates and adds 3700 points.
            val n = minOf(fuelBonus, 2)
            fuelBonus -= n; fuel = max(0f, fuel - n); scoreF += n * 100f
            // The best score is saved only once the whole bonus is counted.
            if (fuelBonus == 0) { saveBest(); sounds.add(Sound.CLICK) }
        }
    }

    private fun gameOver(reason: String) {
        endReason = reason; saveBest(); changeState(State.GAME_OVER); sounds.add(Sound.GAME_OVER)
    }

    private fun saveBest() {
        if (score > progress.best) { progress.best = score; newBest = true }
    }

    // ---- effects ----
    private fun puff(x: Float, d: Float, kind: ParticleKind) {
        // Each particle is jittered by ±3 in x and ±4 in d, with vx in ±25, vd in -15..35 and a
        // life of 0.4 to 1.1 s.
        particles.add(Particle(x + (rng.nextFloat() - 0.5f) * 6f, d + (rng.nextFloat() - 0.5f) * 8f,
            (rng.nextFloat() - 0.5f) * 50f, (rng.nextFloat() - 0.3f) * 50f, kind, 0.4f + rng.nextFloat() * 0.7f))
    }

    private fun updateEffects(dt: Float) {
        if (shake > 0f) shake -= dt
        for (pa in particles) { pa.x += pa.vx * dt; pa.d += pa.vd * dt; pa.life -= dt }
        particles.removeAll { it.life <= 0f }
        // Texts advance at the player's speed plus 25, so they drift ahead of the car on screen.
        for (t in texts) { t.d += 25f * dt + player.speed * dt; t.life -= dt }
        texts.removeAll { it.life <= 0f }
    }

    companion object {
        /**
         * Fuel given by each fuel car, capped at a full tank of 100.
         */
        const val FUEL_PER_CAR = 14f
        /**
         * Seconds a spin lasts, which is also the invulnerability granted with it.
         */
        const val SPIN_TIME = 0.9f
    }
}
