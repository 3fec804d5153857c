/*
 * Tests the lights-out minigame on a 5×5 grid of pressure plates shown as concrete block displays.
 * It drives StandIn with scripted commands and reads the plates back out of the entity list. aim
 * and press turn a cell into a look-and-click, and start sneak-clicks the centre to begin a game.
 * setLit reaches into the running session to force a known grid. shown rebuilds the grid from
 * display colours, so each test can compare what is drawn with what the logic holds. The last test
 * works on GameLightsOutLogic alone.
 */
package com.obnenor.minigame.lightsout

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameLightsOutTest {
    /** alice (op) at 0.5 64 0.5 facing +z sets the board; plates are 0.95 apart, (2,2) at her feet. */
    private fun board(s: StandIn) = s.run("join alice op", "tp alice 0.5 64 0.5 0 0", "alice: /미니게임 라이츠아웃 set")

    /**
     * Worked example: (2,2) aims at 0.5, 0.5, at alice's feet, and (0,0) aims at x 2.4, z 2.4. Row
     * 5, one row past the grid, lands at z -2.35.
     */
    private fun aim(r: Int, c: Int) = "lookat alice ${0.5 - (c - 2) * 0.95} 64.07 ${0.5 + (2 - r) * 0.95}"
    private fun press(s: StandIn, r: Int, c: Int) = s.run(aim(r, c), "click alice left")
    /**
     * A sneak-click at the centre starts a game, while a plain click only hints. Sneak is switched
     * off at the end so that later presses toggle cells.
     */
    private fun start(s: StandIn) = s.run(aim(2, 2), "sneak alice on", "click alice left", "sneak alice off")

    /**
     * null when no lights-out game is running.
     */
    private fun session(s: StandIn) = s.session("라이츠아웃") as GameLightsOutSession?

    private fun setLit(s: StandIn, vararg lit: Pair<Int, Int>) =
        session(s)!!.logic.grid.forEachIndexed { r, row -> for (c in 0..4) row[c] = (r to c) in lit }

    /** Lit plates read back from the entities: "Y" for YELLOW_CONCRETE, "." for GRAY_CONCRETE. */
    private fun shown(s: StandIn): List<String> {
        // Cells start as '?', so a plate with no matching display stays visible in the comparison.
        val g = List(5) { CharArray(5) { '?' } }
        // Only block displays at y 64.00 in yellow or gray concrete count. x and z are taken as
        // text and parsed below.
        s.run("entities").mapNotNull { Regex("""BLOCK_DISPLAY (\S+) 64\.00 (\S+) (YELLOW|GRAY)_CONCRETE""").find(it) }.forEach { m ->
            val (x, z, colour) = m.destructured
            // This is the inverse of aim: z 2.4 gives row round(2 - 1.9/0.95) = 0, and x works the
            // same way for the column.
            g[Math.round(2 - (z.toDouble() - 0.5) / 0.95).toInt()][Math.round(2 - (x.toDouble() - 0.5) / 0.95).toInt()] = if (colour == "YELLOW") 'Y' else '.'
        }
        return g.map { String(it) }
    }
    private fun shows(s: StandIn, t: String) = s.run("entities").any { it.contains(t) }

    @Test
    fun `set shows the idle cross, a click hints, a sneak-click starts a grid that is not solved`() = StandIn().use { s ->
        assertTrue(board(s).contains("[alice] " + text("lightsout.board_set")))
        // With no game running, the idle board lights a plus through the centre.
        assertEquals(listOf("..Y..", "..Y..", "YYYYY", "..Y..", "..Y.."), shown(s))
        assertTrue(press(s, 0, 0).contains("[alice] " + text("lightsout.hint_start")))
        assertTrue(start(s).contains("[alice] " + text("lightsout.start")))
        val logic = session(s)!!.logic
        assertFalse(logic.isSolved())
        // Once a game starts, the plates mirror the logic grid cell for cell.
        assertEquals(logic.grid.map { row -> row.joinToString("") { if (it) "Y" else "." } }, shown(s))
        // At least one red concrete entity appears while a game runs.
        assertTrue(shows(s, "RED_CONCRETE"))
    }

    @Test
    fun `a cell click toggles it and its neighbours on the plates`() = StandIn().use { s ->
        board(s); start(s)
        // Only the corners (0,0) and (4,4) are lit before the press.
        setLit(s, 0 to 0, 4 to 4)
        press(s, 1, 1)
        // Pressing (1,1) flips (1,1), (0,1), (2,1), (1,0) and (1,2). (0,0) is not a neighbour of
        // (1,1), so it stays lit.
        assertEquals(listOf("YY...", "YYY..", ".Y...", ".....", "....Y"), shown(s))
        // The hologram shows one click and zero seconds right after the first press.
        assertTrue(shows(s, text("lightsout.hologram_progress", "%clicks%" to "1", "%seconds%" to "0")))
    }

    @Test
    fun `solving the grid says cleared with the clicks and ranks them`() = StandIn().use { s ->
        board(s); start(s)
        // Lights the plus around (2,2), which one press at the centre clears.
        setLit(s, 1 to 2, 2 to 1, 2 to 2, 2 to 3, 3 to 2)
        // Pressing (0,0) twice flips the same cells back, but each press still counts, so the
        // total becomes three.
        press(s, 0, 0); press(s, 0, 0)
        val out = press(s, 2, 2)
        assertTrue(out.contains("[alice] " + text("lightsout.cleared", "%clicks%" to "3")), out.toString())
        assertTrue(out.contains("[broadcast] " + text("lightsout.new_record", "%player%" to "alice", "%clicks%" to "3")))
        assertTrue(shows(s, text("lightsout.hologram_rank_prefix", "%rank%" to "1") + "alice" + text("lightsout.hologram_rank_score", "%clicks%" to "3")))
        assertTrue(shows(s, text("lightsout.hologram_clear_record", "%clicks%" to "3")))
        // The session is gone once the grid is solved.
        assertNull(session(s))
    }

    @Test
    fun `the quit square ends the game`() = StandIn().use { s ->
        board(s); start(s)
        // (5,2) is the square one row below the grid, at z -2.35, and pressing it quits the game.
        val out = press(s, 5, 2)
        assertTrue(out.contains("[alice] " + text("lightsout.quit")))
        assertTrue(out.contains("[alice] " + text("lightsout.force_stop")))
        assertNull(session(s))
        s.run("tick 100")
        // 100 ticks after the stop, the idle plus is back on the top row.
        assertEquals("..Y..", shown(s)[0])
    }

    @Test
    fun `sixty seconds without a click end the game`() = StandIn().use { s ->
        board(s); start(s)
        // 40 ticks alone do not end a game that was just played.
        assertFalse(s.run("tick 40").contains("[alice] " + text("lightsout.idle_timeout")))
        // Moving the last action 60,000 ms into the past lets the next ticks see a whole idle
        // minute.
        session(s)!!.lastActionTime -= 60_000
        assertTrue(s.run("tick 20").contains("[alice] " + text("lightsout.idle_timeout")))
        assertNull(session(s))
    }

    @Test
    fun `start needs a board, info tells the state, stop is for an admin or the player`() = StandIn().use { s ->
        s.run("join bob")
        // "lo" reaches the same game as the Korean name, and start before set reports that there
        // is no board.
        assertTrue(s.run("bob: /미니게임 lo start").contains("[bob] " + text("lightsout.board_not_set")))
        assertTrue(s.run("bob: /미니게임 lo info").contains("[bob] " + text("lightsout.info_not_set")))
        assertTrue(s.run("bob: /미니게임 lo set").contains("[bob] " + text("common.no_permission")))
        board(s)
        assertTrue(s.run("bob: /미니게임 lo info").contains("[bob] " + text("lightsout.info_idle")))
        assertTrue(s.run("alice: /미니게임 라이츠아웃 시작").contains("[alice] " + text("lightsout.start")))
        press(s, 0, 0)
        // After one press, info shows the player and one click.
        assertTrue(s.run("bob: /미니게임 lo 정보").contains("[bob] " + text("lightsout.info_active", "%player%" to "alice", "%clicks%" to "1")))
        assertTrue(s.run("bob: /미니게임 lo stop").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 lo 중단").contains("[alice] " + text("lightsout.force_stop")))
        assertTrue(s.run("alice: /미니게임 lo stop").contains("[alice] " + text("lightsout.no_active_game")))
        // Tab completion for "h" offers the two hologram sub-commands.
        assertEquals(listOf("[alice] tab: holo, hologram"), s.run("tab alice /미니게임 lo h"))
    }

    @Test
    fun `toggle flips a corner, an edge and the centre with their neighbours and counts clicks`() {
        val logic = GameLightsOutLogic()
        // With every cell cleared the grid counts as solved.
        logic.grid.forEach { it.fill(false) }
        assertTrue(logic.isSolved())
        fun lit() = logic.grid.flatMapIndexed { r, row -> row.indices.filter { row[it] }.map { r to it } }.toSet()
        // A corner press flips itself and its two neighbours.
        logic.toggle(0, 0)
        assertEquals(setOf(0 to 0, 0 to 1, 1 to 0), lit())
        // A second press at (0,0) undoes the first. The bottom-edge press at (4,2) then flips four
        // cells.
        logic.toggle(0, 0); logic.toggle(4, 2)
        assertEquals(setOf(4 to 2, 3 to 2, 4 to 1, 4 to 3), lit())
        // Undoing the edge press and pressing the centre flips five cells.
        logic.toggle(4, 2); logic.toggle(2, 2)
        assertEquals(setOf(2 to 2, 1 to 2, 3 to 2, 2 to 1, 2 to 3), lit())
        assertFalse(logic.isSolved())
        // clicks counts all five toggles, the undoing ones included.
        assertEquals(5, logic.clicks)
    }
}
