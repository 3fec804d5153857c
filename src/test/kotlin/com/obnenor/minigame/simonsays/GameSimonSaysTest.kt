/*
 * Tests the simon-says minigame on four tiles in a 2×2 square, each lit in its own concrete colour
 * while the pattern plays. The tests press tiles by index, 0 to 3, and step the clock to check
 * timing. startAndWaitForTurn starts a game and waits exactly until input opens. status matches
 * the quoted status text at the end of an entity line. The tests cover the pattern playing,
 * success and growth of the pattern, a wrong press, the commands, and a game stopped during its
 * intro that must not leak into the next one.
 */
package com.obnenor.minigame.simonsays

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameSimonSaysTest {
    /**
     * Index i in this list is the colour tile i shows when lit.
     */
    private val lit = listOf("RED_CONCRETE", "LIGHT_BLUE_CONCRETE", "LIME_CONCRETE", "YELLOW_CONCRETE")

    /** alice (op) at 0.5 64 0.5 facing +z sets the board; tiles are 1.15 apart around her feet. */
    private fun board(s: StandIn) = s.run("join alice op", "tp alice 0.5 64 0.5 0 0", "alice: /미니게임 사이먼세이즈 set")

    /**
     * i % 2 is the column and i / 2 the row. Tile 0 aims at about x 1.075, z 1.075 and tile 3 at
     * about -0.075, -0.075.
     */
    private fun look(i: Int) = "lookat alice ${0.5 - (i % 2 - 0.5) * 1.15} 64.07 ${0.5 + (0.5 - i / 2) * 1.15}"
    private fun press(s: StandIn, i: Int) = s.run(look(i), "click alice left")

    /** The running game's logic, reached through the sub-command's manager. */
    private fun logic(s: StandIn) = (s.session("사이먼세이즈") as GameSimonSaysSession).logic

    /**
     * Lines whose material is one of the lit colours, meaning tiles that are currently lit.
     */
    private fun litTiles(s: StandIn) = s.run("entities").filter { l -> lit.any { l.endsWith(" $it") } }
    private fun status(key: String, vararg p: Pair<String, String>) = "\"${text(key, *p)}\""

    /**
     * 53 ticks: the first tile lights at tick 35 and goes dark 18 ticks later, when the player's
     * turn begins.
     */
    private fun startAndWaitForTurn(s: StandIn): GameSimonSaysLogic {
        board(s)
        s.run("sneak alice on", look(0), "click alice left", "sneak alice off")
        s.run("tick 53")
        return logic(s)
    }

    @Test
    fun `set, sneak-click starts, the pattern plays and then it is the player's turn`() = StandIn().use { s ->
        assertTrue(board(s).contains("[alice] " + text("simonsays.board_set")))
        // Four tiles, one block display each.
        assertEquals(4, s.run("entities").count { it.contains("BLOCK_DISPLAY") })
        assertTrue(press(s, 0).contains("[alice] " + text("simonsays.hint_start")))
        val out = s.run("sneak alice on", "click alice left", "sneak alice off")
        assertTrue(out.contains("[alice] " + text("simonsays.start")), out.toString())
        s.run("tick 34")
        assertTrue(litTiles(s).isEmpty())
        s.run("tick 1")
        val shown = logic(s).getPattern()[0]
        assertTrue(litTiles(s).single().endsWith(lit[shown]))
        // a click while the pattern plays is ignored
        assertTrue(press(s, shown).isEmpty())
        // The ignored press did not move the input position.
        assertEquals(0, logic(s).inputIndex)
        s.run("tick 18")
        assertTrue(litTiles(s).isEmpty())
        // The status reads 0 of 1 inputs.
        assertTrue(s.run("entities").any { it.endsWith(status("simonsays.status_your_turn", "%current%" to "0", "%total%" to "1")) })
    }

    @Test
    fun `the shown colours complete the round, the pattern grows and replays`() = StandIn().use { s ->
        val l = startAndWaitForTurn(s)
        press(s, l.getPattern()[0])
        assertTrue(s.run("entities").any { it.endsWith(status("simonsays.status_success_next")) })
        // One correct press completes the round and adds a second step.
        assertEquals(2, l.getPattern().size)
        // 25 ticks after success the replay begins with the first colour.
        s.run("tick 25")
        assertTrue(s.run("entities").any { it.endsWith(status("simonsays.status_showing_pattern")) })
        assertTrue(litTiles(s).single().endsWith(lit[l.getPattern()[0]]))
        s.run("tick 36")
        // 25 + 36 = 61 ticks after the success it is the player's turn again. One press advances
        // the input to 1 of 2.
        press(s, l.getPattern()[0])
        assertTrue(s.run("entities").any { it.endsWith(status("simonsays.status_your_turn", "%current%" to "1", "%total%" to "2")) })
    }

    @Test
    fun `a wrong colour ends the game with the score and puts it on the ranking`() = StandIn().use { s ->
        val l = startAndWaitForTurn(s)
        press(s, l.getPattern()[0])
        s.run("tick 61")
        // (first + 1) % 4 is always a different tile. The score is 1, the one round completed.
        val out = press(s, (l.getPattern()[0] + 1) % 4)
        assertTrue(out.contains("[alice] " + text("simonsays.game_over", "%score%" to "1")), out.toString())
        assertTrue(out.any { it.startsWith("[broadcast]") && it.contains("alice") }, out.toString())
        assertTrue(s.run("entities").any { it.contains("alice") && it.contains(text("simonsays.hologram_rank_score", "%score%" to "1")) })
        s.run("tick 100")
        // 100 ticks after game over, a plain click only hints again.
        assertTrue(press(s, 0).contains("[alice] " + text("simonsays.hint_start")))
    }

    @Test
    fun `stop and info`() = StandIn().use { s ->
        s.run("join bob")
        assertTrue(s.run("bob: /미니게임 simon info").contains("[bob] " + text("simonsays.info_not_set")))
        assertTrue(s.run("bob: /미니게임 simon start").contains("[bob] " + text("simonsays.board_not_set")))
        assertTrue(s.run("bob: /미니게임 simon set").contains("[bob] " + text("common.no_permission")))
        board(s)
        assertTrue(s.run("bob: /미니게임 simon info").contains("[bob] " + text("simonsays.info_idle")))
        s.run("alice: /미니게임 simon start")
        assertTrue(s.run("bob: /미니게임 simon start").contains("[bob] " + text("simonsays.already_playing")))
        assertTrue(s.run("bob: /미니게임 simon info").contains("[bob] " + text("simonsays.info_active", "%player%" to "alice", "%seconds%" to "0")))
        assertTrue(s.run("bob: /미니게임 simon stop").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 simon stop").contains("[alice] " + text("simonsays.force_stop")))
        assertTrue(s.run("bob: /미니게임 simon info").contains("[bob] " + text("simonsays.info_idle")))
    }

    @Test
    fun `a game stopped during the intro does not play into the next one`() = StandIn().use { s ->
        board(s)
        // The first game is stopped 10 ticks in and a new one starts. At 25 ticks into the new
        // game, 35 after the first start, the old game's intro must not show its pattern.
        s.run("alice: /미니게임 simon start", "tick 10", "alice: /미니게임 simon stop", "alice: /미니게임 simon start", "tick 25")
        assertFalse(s.run("entities").any { it.endsWith(status("simonsays.status_showing_pattern")) })
        s.run("tick 5")
        // The new game shows its own pattern by 30 ticks after its start.
        assertTrue(s.run("entities").any { it.endsWith(status("simonsays.status_showing_pattern")) })
    }
}
