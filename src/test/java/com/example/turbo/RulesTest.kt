/*
 * Runs as plain JUnit without Robolectric. It checks each stage's map and road geometry, lane
 * count and width changes across a road transition, the two Base64 decoders, and that the
 * synthesizer produces non-silent output for every sound and track.
 */
package com.example.turbo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun everyStageMapCoversItsRoadInsideTheView() {
        for (def in Stages.all) {
            val map = def.map
            // The map has one centre every MAP_STEP, so centers.size - 1 steps must reach the
            // stage length. nearLeft holds one value per centre.
            assertTrue(def.place, (map.centers.size - 1) * MAP_STEP >= def.length)
            assertEquals(map.centers.size, map.nearLeft.length)
            // minimapProgress must run from exactly 0 at its first entry to exactly 1 at its last.
            assertEquals(0f, map.minimapProgress.first(), 0f)
            assertEquals(1f, map.minimapProgress.last(), 0f)
            // The first TOWN sign on the map must carry the stage's place name.
            assertEquals(def.place, map.signs.first { it.kind == SignKind.TOWN }.text)
            var d = 0f
            // Samples every half MAP_STEP, both on and between map points, so the road keeps at
            // least 4 units clear of each view edge.
            while (d <= def.length) {
                assertTrue(def.place, def.road.left(d) >= 4f && def.road.right(d) <= VIEW_W - 4f)
                d += MAP_STEP / 2
            }
        }
        // The road follows the map's centres, halfway between two samples.
        val map = Stages.all[6].map
        // At 50.5 steps the expected centre is the plain average of samples 50 and 51.
        assertEquals((map.centers[50] + map.centers[51]) / 2, Stages.all[6].road.center(50.5f * MAP_STEP), 0.001f)
    }

    @Test
    fun lanesAndWidthChangeThroughATransition() {
        // Lanes switch from 4 to 2 exactly at 1000. The half-width only starts changing there: it
        // goes from 26 at 1000 to 13 one Road.TRANSITION later, with 19.5 halfway through.
        val road = Road(listOf(RoadPiece(0f, 50f, 4), RoadPiece(1000f, 50f, 2)))
        assertEquals(4, road.lanes(999f))
        assertEquals(2, road.lanes(1000f))
        assertEquals(26f, road.halfWidth(1000f), 0f)
        assertEquals(19.5f, road.halfWidth(1000f + Road.TRANSITION / 2), 0.001f)
        assertEquals(13f, road.halfWidth(1000f + Road.TRANSITION), 0f)
        // Lanes count from 0 at the left edge, so the centre of lane 1 sits 1.5 lane widths in
        // from left.
        assertEquals(road.left(0f) + 1.5f * LANE_WIDTH, road.laneX(0f, 1), 0f)
    }

    @Test
    fun base64DecodesBothAlphabetsAndRefusesOtherCharacters() {
        // decode accepts input without padding as well as - and _. decodeStd takes + and / but
        // must fail on - and _.
        assertArrayEquals("hello".toByteArray(), Base64Url.decode("aGVsbG8"))
        assertArrayEquals(byteArrayOf(-5, -1), Base64Url.decode("-_8="))
        assertArrayEquals(byteArrayOf(-5, -1), Base64Url.decodeStd("+/8="))
        assertTrue(runCatching { Base64Url.decodeStd("-_8") }.isFailure)
    }

    @Test
    fun synthRendersEverySoundAndTrack() {
        // Every sound needs at least one nonzero sample, every track except NONE needs more than
        // Synth.RATE samples, and the engine sound must go above 10000 somewhere.
        for (s in Sound.entries) assertTrue(s.name, Synth.sound(s).any { it.toInt() != 0 })
        for (m in Music.entries - Music.NONE) assertTrue(m.name, Synth.music(m).size > Synth.RATE)
        assertTrue(Synth.engine().any { it > 10000 })
    }
}
