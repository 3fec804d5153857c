/*
 * Tests the reaction-time minigame, whose single cube display shows the game state by its concrete
 * colour. board fixes the signal delay at one second so that tick counts are exact. cube reads the
 * colour, and sneakClick starts a round. The tests step the clock with "tick" and check the colour
 * changes and messages: a timed and ranked click, a click that comes too early, and a timeout.
 */
package com.obnenor.minigame.reaction

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameReactionTest {
    /** alice (op) at 0.5 64 0.5 facing +z sets the board; the signal comes after exactly 20 ticks. */
    private fun board(s: StandIn) {
        // Equal min and max make the delay exactly 1.0 s, which is 20 ticks.
        s.plugin.config.set("reaction.signal.minSeconds", 1.0)
        s.plugin.config.set("reaction.signal.maxSeconds", 1.0)
        // Alice ends up looking at the cube's spot above the board, so her later clicks hit it.
        s.run("join alice op", "tp alice 0.5 64 0.5 0 0", "alice: /미니게임 반응속도 set", "lookat alice 0.5 65 2.5")
    }

    /**
     * There is exactly one block display, and the last word of its line is the material.
     */
    private fun cube(s: StandIn) = s.run("entities").single { it.contains("BLOCK_DISPLAY") }.substringAfterLast(' ')
    private fun sneakClick(s: StandIn) = s.run("sneak alice on", "click alice left", "sneak alice off")

    @Test
    fun `sneak-click starts a red round, the cube turns lime and a click is timed and ranked`() = StandIn().use { s ->
        board(s)
        assertEquals("GRAY_CONCRETE", cube(s))
        assertTrue(s.run("click alice left").contains("[alice] " + text("reaction.hint_start")))
        assertTrue(sneakClick(s).contains("[alice] " + text("reaction.start")))
        assertEquals("RED_CONCRETE", cube(s))
        // The cube stays red through tick 19 and turns lime on tick 20.
        s.run("tick 19")
        assertEquals("RED_CONCRETE", cube(s))
        s.run("tick 1")
        assertEquals("LIME_CONCRETE", cube(s))
        val out = s.run("click alice left")
        val line = out.single { it.startsWith("[alice] ") }
        // The measured milliseconds are not known in advance, so each number in the line is tried
        // until one fills the result text to match it exactly.
        assertTrue(Regex("\\d+").findAll(line).any { text("reaction.result", "%millis%" to it.value) == line.removePrefix("[alice] ") }, line)
        assertTrue(out.any { it.startsWith("[broadcast]") && it.contains("alice") }, out.toString())
        assertEquals("YELLOW_CONCRETE", cube(s))
        assertTrue(s.run("entities").any { it.contains("alice") && it.contains(" ms") })
        s.run("tick 100")
        // The cube shows the result in yellow, then returns to gray 100 ticks later.
        assertEquals("GRAY_CONCRETE", cube(s))
    }

    @Test
    fun `a click before the signal is too early, no click until timeoutTicks is a timeout`() = StandIn().use { s ->
        board(s)
        sneakClick(s)
        s.run("tick 10")
        // A click 10 ticks in comes before the signal, so it ends the round and the cube goes
        // gray.
        assertTrue(s.run("click alice left").contains("[alice] " + text("reaction.too_early")))
        assertEquals("GRAY_CONCRETE", cube(s))
        s.run("tick 100")
        sneakClick(s)
        // The signal comes at tick 20, and the timeout is reported at tick 120, 100 ticks after
        // the signal.
        s.run("tick 119")
        assertEquals("LIME_CONCRETE", cube(s))
        assertTrue(s.run("tick 1").contains("[alice] " + text("reaction.timeout")))
        // After the timeout a plain click only hints, so the round has ended.
        assertTrue(s.run("click alice left").contains("[alice] " + text("reaction.hint_start")))
    }

    @Test
    fun `stop and info`() = StandIn().use { s ->
        s.run("join bob")
        assertTrue(s.run("bob: /미니게임 reaction info").contains("[bob] " + text("reaction.info_not_set")))
        assertTrue(s.run("bob: /미니게임 reaction start").contains("[bob] " + text("reaction.board_not_set")))
        board(s)
        assertTrue(s.run("bob: /미니게임 reaction info").contains("[bob] " + text("reaction.info_idle")))
        assertTrue(s.run("bob: /미니게임 reaction stop").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 reaction stop").contains("[alice] " + text("reaction.no_active_game")))
        s.run("alice: /미니게임 reaction start")
        assertEquals("RED_CONCRETE", cube(s))
        assertTrue(s.run("bob: /미니게임 reaction info").contains("[bob] " + text("reaction.info_active", "%player%" to "alice")))
        assertTrue(s.run("bob: /미니게임 reaction stop").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 reaction stop").contains("[alice] " + text("reaction.force_stop")))
        assertEquals("GRAY_CONCRETE", cube(s))
        // After the stop, no line for alice arrives within 40 ticks. The stopped round's signal at
        // tick 20 does not fire.
        assertTrue(s.run("tick 40").none { it.startsWith("[alice]") })
    }
}
