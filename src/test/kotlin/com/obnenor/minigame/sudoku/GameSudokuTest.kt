/*
 * Plays the sudoku minigame end to end through the StandIn text console. Each test joins players,
 * has an op set the board, then feeds chat commands and aim, click and tick lines. It checks the
 * printed lines, the entity listing and the live session's logic. Cells are found by position: the
 * helpers turn a (row, column) pair into a point to look at and into the coordinates of that
 * cell's text display. Several tests skip play by reading givens or writing values, startTime and
 * lastActionTime on the session's logic directly. The givens test changes a field on the shared
 * SudokuDifficulty enum and puts it back in a finally block.
 */
package com.obnenor.minigame.sudoku

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameSudokuTest {
    /** alice (op) at 0.5 64 0.5 facing +z sets the board; cells are 0.55 apart, (4,4) at her feet. */
    private fun board(s: StandIn) = s.run("join alice op", "tp alice 0.5 64 0.5 0 0", "alice: /미니게임 스도쿠 set")

    /** Row 9 holds the buttons: (9,3) submit, (9,5) give up. */
    private fun aim(r: Int, c: Int) = "lookat alice ${0.5 - (c - 4) * 0.55} 64.06 ${0.5 + (4 - r) * 0.55}"
    /**
     * A sneak-click wraps the one click in sneak on and off, so later clicks are plain; like the
     * other helpers it returns the console lines the run printed.
     */
    private fun click(s: StandIn, r: Int, c: Int, sneak: Boolean = false) =
        if (sneak) s.run(aim(r, c), "sneak alice on", "click alice left", "sneak alice off") else s.run(aim(r, c), "click alice left")

    /**
     * Null when no game is running, which the tests use to check that a game has ended.
     */
    private fun session(s: StandIn) = s.session("스도쿠") as GameSudokuSession?

    /** The text over cell (r,c). */
    private fun shown(s: StandIn, r: Int, c: Int): String {
        // The same cell-to-position mapping as aim, printed to two places to match the entity
        // listing: (0,0) gives x 0.5 + 4 * 0.55 = 2.70 and z 2.70, while (9,3) gives x 1.05 and z
        // -2.25.
        val x = "%.2f".format(0.5 - (c - 4) * 0.55); val z = "%.2f".format(0.5 + (4 - r) * 0.55)
        // Any height just above 64 is accepted, and single() fails the test unless exactly one
        // text display sits at that x and z.
        return s.run("entities").mapNotNull { Regex("""TEXT_DISPLAY $x 64\.\d+ $z "(.*)"""").find(it) }.single().groupValues[1]
    }

    @Test
    fun `an op sets the board, start or a chat button starts a game with givens and buttons`() = StandIn().use { s ->
        board(s)
        // 81 = 9 x 9 block displays are expected right after set, before any game starts.
        assertEquals(81, s.run("entities").count { it.contains("BLOCK_DISPLAY") })
        // With no game running, a plain click only hints how to start, while a sneak-click offers
        // the four difficulty buttons.
        assertTrue(click(s, 4, 4).contains("[alice] " + text("sudoku.hint_start")))
        assertTrue(click(s, 4, 4, sneak = true).contains("[alice] " + text("sudoku.select_difficulty_prompt") + "[하] | [중] | [상] | [최상]"))

        // The clickable chat buttons of that prompt, read back in order as the commands they run.
        val commands = s.sneakClickButtons()
        assertEquals(listOf("하", "중", "상", "최상").map { "/미니게임 스도쿠 start $it" }, commands)

        // The second button, 중, maps to MEDIUM and shows as &e[중] in the start text.
        assertTrue(s.run("alice: " + commands[1]).contains("[alice] " + text("sudoku.start", "%diff%" to "&e[중]")))
        assertEquals(SudokuDifficulty.MEDIUM, session(s)!!.logic.difficulty)
        s.run("alice: /미니게임 스도쿠 stop", "tick 100")
        assertTrue(s.run("alice: /미니게임 스도쿠 start 하").contains("[alice] " + text("sudoku.start", "%diff%" to "&a[하]")))
        val out = s.run("entities")
        // On 하, exactly 45 text displays hold a single digit; the regex leaves out the button
        // labels.
        assertEquals(45, out.count { Regex("""TEXT_DISPLAY \S+ 64\.\d+ \S+ "\d"""").containsMatchIn(it) })
        assertTrue(out.any { it.endsWith("\"" + text("sudoku.submit_button") + "\"") })
        assertTrue(out.any { it.endsWith("\"" + text("sudoku.giveup_button") + "\"") })
    }

    @Test
    fun `a click counts a cell up, a sneak-click down, a given cell refuses`() = StandIn().use { s ->
        board(s)
        s.run("alice: /미니게임 스도쿠 start")
        val l = session(s)!!.logic
        // The first non-given cell in row-major order, so the clicks below are accepted.
        val (r, c) = (0..8).flatMap { r -> (0..8).map { c -> r to c } }.first { (r, c) -> !l.given[r][c] }
        click(s, r, c)
        // The logic changes at once, but the display is only checked after a few ticks.
        assertEquals(1, l.values[r][c])
        s.run("tick 3")
        assertEquals("1", shown(s, r, c))
        // Two steps down from 1 end at 9, so counting down wraps around past the bottom.
        click(s, r, c, sneak = true)
        click(s, r, c, sneak = true)
        s.run("tick 3")
        assertEquals("9", shown(s, r, c))

        // The first given cell: a click must change neither its stored value nor its shown digit.
        val (gr, gc) = (0..8).flatMap { r -> (0..8).map { c -> r to c } }.first { (r, c) -> l.given[r][c] }
        val v = l.values[gr][gc]
        click(s, gr, gc)
        assertEquals(v, l.values[gr][gc])
        assertEquals("$v", shown(s, gr, gc))
    }

    @Test
    fun `a wrong grid is refused, the solved grid wins with the seconds, ranking and reward`() = StandIn().use { s ->
        board(s)
        // Set before start; the win below expects this command to run on the console with %player%
        // replaced by alice.
        s.plugin.config.set("sudoku.rewards.HARD", "give %player% diamond 3")
        s.run("alice: /미니게임 스도쿠 start 상")
        val l = session(s)!!.logic
        // The freshly dealt grid still has open cells, so submitting it is refused.
        assertTrue(click(s, 9, 3).contains("[alice] " + text("sudoku.submit_fail")))
        // A valid grid other than the stored one: each digit of the solution moved up by one
        for (r in 0..8) for (c in 0..8) l.values[r][c] = l.solution[r][c] % 9 + 1
        // Backdating the start by 42 000 ms makes the reported time 42 seconds.
        l.startTime = System.currentTimeMillis() - 42_000
        val out = click(s, 9, 3)
        // out.toString() is the failure message, so a failed check prints the whole output.
        assertTrue(out.contains("[alice] " + text("sudoku.win_cleared", "%seconds%" to "42")), out.toString())
        assertTrue(out.contains("[broadcast] " + text("sudoku.new_record", "%player%" to "alice", "%diff%" to "&c[상]", "%seconds%" to "42")), out.toString())
        assertTrue(out.contains("[console] > give alice diamond 3"), out.toString())
        // The ranking shows as a text display holding the difficulty, the player and the time.
        assertTrue(s.run("entities").any { it.contains("[상]") && it.contains("alice") && it.contains(text("sudoku.hologram_rank_seconds", "%seconds%" to "42")) })
        assertNull(session(s))
    }

    @Test
    fun `the give-up button ends the game, and so do 60 seconds without a click`() = StandIn().use { s ->
        board(s)
        s.run("alice: /미니게임 스도쿠 start")
        assertTrue(click(s, 9, 5).contains("[alice] " + text("sudoku.giveup")))
        assertNull(session(s))
        s.run("alice: /미니게임 스도쿠 start")
        // Backdating the last click by 60 s reaches the idle limit, and the 20 ticks that follow
        // let the idle check run and end the game.
        session(s)!!.lastActionTime = System.currentTimeMillis() - 60_000
        assertTrue(s.run("tick 20").contains("[alice] " + text("sudoku.idle_timeout")))
        assertNull(session(s))
    }

    @Test
    fun `the command - errors, info, stop, holo and tab completion`() = StandIn().use { s ->
        s.run("join bob")
        // sd reaches the same sudoku command as 스도쿠.
        assertTrue(s.run("bob: /미니게임 sd").contains("[bob] " + text("sudoku.usage")))
        assertTrue(s.run("bob: /미니게임 sd info").contains("[bob] " + text("sudoku.info_not_set")))
        assertTrue(s.run("bob: /미니게임 sd start").contains("[bob] " + text("sudoku.board_not_set")))
        // A console sender cannot set the board, because set needs a player's position.
        assertTrue(s.run("/미니게임 sd set").contains("[console] " + text("common.player_only")))
        board(s)
        assertTrue(s.run("bob: /미니게임 sd info").contains("[bob] " + text("sudoku.info_idle")))
        assertTrue(s.run("alice: /미니게임 sd start 아무거나").contains("[alice] " + text("sudoku.invalid_difficulty")))
        // English difficulty names are accepted too, as the tab list at the end also shows.
        s.run("alice: /미니게임 sd start easy")
        assertTrue(s.run("bob: /미니게임 sd start").contains("[bob] " + text("sudoku.already_playing")))
        // %seconds% is 0 because info runs right after the start.
        assertTrue(s.run("bob: /미니게임 sd info").contains("[bob] " + text("sudoku.info_active", "%player%" to "alice", "%seconds%" to "0")))
        assertTrue(s.run("bob: /미니게임 sd stop").contains("[bob] " + text("common.no_permission")))
        // The console may stop any game, and the message goes to the player whose game ended.
        assertTrue(s.run("/미니게임 sd stop").contains("[alice] " + text("sudoku.force_stop")))
        assertNull(session(s))

        assertTrue(s.run("bob: /미니게임 sd holo scale 2").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 sd holo scale").contains("[alice] " + text("sudoku.holo_usage")))
        assertTrue(s.run("alice: /미니게임 sd holo scale big").contains("[alice] " + text("sudoku.holo_invalid")))
        assertTrue(s.run("alice: /미니게임 sd holo scale 1.2").contains("[alice] " + text("sudoku.holo_set", "%property%" to "scale", "%value%" to "1.2")))
        assertEquals(1.2, s.plugin.config.getDouble("sudoku.hologram.scale"), 1e-6)

        // Tab completion depends on the sender: bob, who is not op, gets only start, stop and
        // info, while alice also gets set, holo and hologram.
        assertEquals(listOf("[alice] tab: 하, 중, 상, 최상, easy, medium, hard, expert"), s.run("tab alice /미니게임 스도쿠 start "))
        assertEquals(listOf("[bob] tab: start, stop, info"), s.run("tab bob /미니게임 sd "))
        assertEquals(listOf("[alice] tab: start, set, stop, info, holo, hologram"), s.run("tab alice /미니게임 sd "))
    }

    @Test
    fun `the givens from config`() = StandIn().use { s ->
        val before = SudokuDifficulty.HARD.givens
        try {
            // A configured 5 is expected to read back as 17 on the enum once the board is set and
            // a holo command has run.
            s.plugin.config.set("sudoku.givens.HARD", 5)
            board(s)
            s.run("alice: /미니게임 스도쿠 holo bold true")
            assertEquals(17, SudokuDifficulty.HARD.givens)
        } finally {
            SudokuDifficulty.HARD.givens = before
        }
    }
}
