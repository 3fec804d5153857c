/*
 * Drives the apple board game end to end through scripted StandIn commands. alice, an operator
 * standing at 0.5 64 0.5, places a 12 × 18 grid, and each test then aims at cells, clicks, sneaks
 * and ticks, checking chat lines, display entities and the session's logic. A left click picks a
 * corner, a sneak-click on the board starts a game, and a plain sneak toggle submits the selected
 * rectangle. Tests plant known numbers through session(s)!!.logic, so board and start must run
 * before any cell is set or read.
 */
package com.obnenor.minigame.apple

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameAppleTest {
    /** alice (op) at 0.5 64 0.5 facing +z sets the board; cells are 0.525 apart around her feet. */
    private fun board(s: StandIn) = s.run("join alice op", "tp alice 0.5 64 0.5 0 0", "alice: /미니게임 사과 set")

    /**
     * Columns step along -x and rows along -z, 0.525 apart, centred on column 8.5 and row 5.5. For
     * (0, 0) that gives x = 0.5 + 8.5 × 0.525 = 4.9625 and z = 0.5 + 5.5 × 0.525 = 3.3875.
     */
    private fun aim(r: Int, c: Int) = "lookat alice ${0.5 - (c - 8.5) * 0.525} 64.07 ${0.5 + (5.5 - r) * 0.525}"
    private fun click(s: StandIn, r: Int, c: Int) = s.run(aim(r, c), "click alice left")
    /**
     * The click must land while alice is sneaking; a plain click on the board only gives the start
     * hint, as the first test shows.
     */
    private fun start(s: StandIn) = s.run(aim(0, 0), "sneak alice on", "click alice left", "sneak alice off")
    /**
     * A sneak toggle with no click submits whatever rectangle is selected.
     */
    private fun submit(s: StandIn) = s.run("sneak alice on", "sneak alice off")

    private fun session(s: StandIn) = s.session("사과") as GameAppleSession?

    /** The block and number shown at cell (r, c), e.g. "RED_CONCRETE 7". */
    private fun cell(s: StandIn, r: Int, c: Int): String {
        // Recomputes aim's coordinates rounded to two places so they match the entity listing. The
        // block is looked up at y 64.00 and the number's text at 64.18, and single() fails the
        // test if either is missing or duplicated.
        val x = "%.2f".format(0.5 - (c - 8.5) * 0.525); val z = "%.2f".format(0.5 + (5.5 - r) * 0.525)
        val lines = s.run("entities")
        val block = lines.single { it.contains("BLOCK_DISPLAY $x 64.00 $z ") }.substringAfterLast(' ')
        // Takes the text between the first quote and the closing one, so a cleared cell reads as
        // the block name followed by an empty number.
        return block + " " + lines.single { it.contains("TEXT_DISPLAY $x 64.18 $z ") }.substringAfter('"').dropLast(1)
    }
    private fun shows(s: StandIn, t: String) = s.run("entities").any { it.endsWith("\"$t\"") }

    @Test
    fun `set shows the idle board, a sneak-click starts a game of numbered apples`() = StandIn().use { s ->
        assertTrue(board(s).contains("[alice] " + text("apple.board_set")))
        // 216 block displays is one for each cell of the 12 × 18 grid.
        assertEquals(216, s.run("entities").count { it.contains("BLOCK_DISPLAY") })
        assertTrue(click(s, 0, 0).contains("[alice] " + text("apple.hint_start")))
        assertTrue(start(s).contains("[alice] " + text("apple.start")))
        val logic = session(s)!!.logic
        assertTrue(logic.board.all { row -> row.all { it in 1..9 } })
        // Checks the far corner (11, 17), so rows and columns swapped between logic and display
        // would show here; unselected apples are red.
        assertEquals("RED_CONCRETE ${logic.board[11][17]}", cell(s, 11, 17))
        assertTrue(shows(s, text("apple.hologram_info", "%score%" to "0", "%seconds%" to "120")))
    }

    @Test
    fun `two corners of a rectangle summing to 10 and a sneak clear it with the score`() = StandIn().use { s ->
        board(s); start(s)
        val logic = session(s)!!.logic
        // These four cells sum to 3 + 1 + 4 + 2 = 10, so the rectangle from (2, 3) to (3, 4)
        // qualifies.
        logic.board[2][3] = 3; logic.board[2][4] = 1; logic.board[3][3] = 4; logic.board[3][4] = 2
        click(s, 2, 3)
        // The first corner turns yellow; after the second corner, the other cells inside the
        // rectangle, such as (2, 4), turn orange.
        assertEquals("YELLOW_CONCRETE 3", cell(s, 2, 3))
        click(s, 3, 4)
        assertEquals("ORANGE_CONCRETE 1", cell(s, 2, 4))
        val out = submit(s)
        // The score rises by the number of apples removed, here 4, not by their sum.
        assertTrue(out.contains("[alice] " + text("apple.cleared", "%count%" to "4", "%score%" to "4")), out.toString())
        assertEquals(4L, logic.score)
        // A cleared cell is gray and shows no number.
        assertEquals("GRAY_CONCRETE ", cell(s, 2, 3))
        assertTrue(shows(s, text("apple.hologram_info", "%score%" to "4", "%seconds%" to "120")))
        // a rectangle over cleared cells counts only its apples
        logic.board[2][2] = 6; logic.board[3][5] = 4; logic.board[2][5] = 0; logic.board[3][2] = 0
        // The rectangle from (2, 2) to (3, 5) holds 6 + 4 and six cells that are zero or already
        // cleared. Only the two apples count, so the score goes from 4 to 6.
        click(s, 2, 2); click(s, 3, 5); submit(s)
        assertEquals(6L, logic.score)
    }

    @Test
    fun `another sum is not ten, a cleared cell is invalid, a selected corner deselects`() = StandIn().use { s ->
        board(s); start(s)
        val logic = session(s)!!.logic
        logic.board[0][0] = 5; logic.board[0][1] = 6; logic.board[0][2] = 0
        // A cell holding 0 counts as cleared: clicking it is refused and nothing is selected.
        assertTrue(click(s, 0, 2).contains("[alice] " + text("apple.invalid_tile")))
        assertNull(logic.selectedStart)
        click(s, 0, 0); click(s, 0, 1)
        assertTrue(submit(s).contains("[alice] " + text("apple.sum_not_ten")))
        // A failed submit leaves every number in place.
        assertEquals(listOf(5, 6, 0), logic.board[0].take(3))
        assertEquals(0L, logic.score)
        assertEquals("RED_CONCRETE 5", cell(s, 0, 0))
        // clicking a corner again deselects it; the other corner stays as the start
        click(s, 0, 0); click(s, 0, 1); click(s, 0, 0)
        // Deselecting (0, 0) leaves (0, 1) as the start, with no second corner.
        assertEquals(0 to 1, logic.selectedStart)
        assertNull(logic.selectedEnd)
        assertEquals("RED_CONCRETE 5", cell(s, 0, 0))
        click(s, 0, 1)
        assertNull(logic.selectedStart)
        // With no corner selected, a submit sends nothing at all.
        assertTrue(submit(s).isEmpty())
    }

    @Test
    fun `at the time limit the result shows, the score is ranked and the record broadcast`() = StandIn().use { s ->
        board(s); start(s)
        val sess = session(s)!!
        sess.logic.board[5][5] = 1; sess.logic.board[5][6] = 9
        click(s, 5, 5); click(s, 5, 6); submit(s)
        // Twenty ticks are one second of game time, so one second left reaches the time limit
        // within this run.
        sess.secondsRemaining = 1
        val out = s.run("tick 20")
        assertTrue(out.contains("[alice] " + text("apple.timeout", "%score%" to "2")), out.toString())
        // Two apples cleared give a score of 2, and as the first score it is broadcast as a
        // record.
        assertTrue(out.contains("[broadcast] " + text("apple.new_record", "%player%" to "alice", "%score%" to "2")), out.toString())
        assertTrue(shows(s, text("apple.hologram_result_title", "%score%" to "2")))
        val rank = text("apple.hologram_rank_prefix", "%rank%" to "1") + "alice" + text("apple.hologram_rank_score", "%score%" to "2")
        assertTrue(s.run("entities").any { it.contains(rank) })
        // After 200 more ticks the board shows its idle controls again.
        s.run("tick 200")
        assertTrue(shows(s, text("apple.hologram_ctrl_idle")))
    }

    @Test
    fun `info names the player and score, stop and quit end the game`() = StandIn().use { s ->
        board(s); start(s)
        assertTrue(s.run("alice: /미니게임 사과 info").contains("[alice] " + text("apple.info_active", "%player%" to "alice", "%score%" to "0")))
        s.run("join bob")
        // bob joined without op, so stop is refused; alice owns the game and may stop it.
        assertTrue(s.run("bob: /미니게임 사과 stop").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 사과 stop").contains("[alice] " + text("apple.force_stop", "%score%" to "0")))
        assertTrue(s.run("bob: /미니게임 사과 info").contains("[bob] " + text("apple.info_idle")))
        start(s)
        // Quitting mid-game removes the session.
        s.run("quit alice")
        assertNull(session(s))
    }
}
