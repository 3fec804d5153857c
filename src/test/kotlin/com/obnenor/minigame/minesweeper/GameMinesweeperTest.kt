/*
 * Tests the minesweeper minigame on a 7×7 board of tile displays with text displays above them. It
 * drives StandIn with aimed plain clicks, which reveal, and sneak-clicks, which flag. It reads
 * tile texts back by cell and reaches the running GameMinesweeperLogic through the session to
 * plant mines or shift its clock. The last two tests check the logic alone: the first reveal never
 * lands on a mine, and flood fill and the win condition behave as shown.
 */
package com.obnenor.minigame.minesweeper

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameMinesweeperTest {
    /** alice (op) at 0.5 64 0.5 facing +z sets the board; tiles are 0.95 apart, (3,3) at her feet. */
    private fun board(s: StandIn) = s.run("join alice op", "tp alice 0.5 64 0.5 0 0", "alice: /미니게임 지뢰찾기 set")

    /**
     * Worked example: (3,3) aims at 0.5, 0.5, at alice's feet, and (0,0) aims at x 3.35, z 3.35.
     */
    private fun aim(r: Int, c: Int) = "lookat alice ${0.5 - (c - 3) * 0.95} 64.07 ${0.5 + (3 - r) * 0.95}"
    /**
     * A sneak-click flags or unflags, while a plain click reveals. Sneak is switched off again so
     * that later clicks reveal.
     */
    private fun click(s: StandIn, r: Int, c: Int, sneak: Boolean = false) =
        if (sneak) s.run(aim(r, c), "sneak alice on", "click alice left", "sneak alice off") else s.run(aim(r, c), "click alice left")

    /**
     * null when no minesweeper game is running.
     */
    private fun logic(s: StandIn) = (s.session("지뢰찾기") as GameMinesweeperSession?)?.logic

    /** The texts over the tiles, by cell. */
    private fun shown(s: StandIn): Map<Pair<Int, Int>, String> =
        s.run("entities").mapNotNull { Regex("""TEXT_DISPLAY (\S+) 64\.\d+ (\S+) "(.*)"""").find(it) }.associate { m ->
            val (x, z, t) = m.destructured
            Pair(Math.round(3 - (z.toDouble() - 0.5) / 0.95).toInt(), Math.round(3 - (x.toDouble() - 0.5) / 0.95).toInt()) to t
        }

    @Test
    fun `an op sets the board and a sneak-click offers the difficulties as buttons that start a game`() = StandIn().use { s ->
        board(s)
        // 49 block displays, one per tile of the 7×7 board.
        assertEquals(49, s.run("entities").count { it.contains("BLOCK_DISPLAY") })
        assertTrue(click(s, 3, 3).contains("[alice] " + text("minesweeper.hint_start")))
        // The sneak-click offers four difficulty buttons after the prompt.
        assertTrue(click(s, 3, 3, sneak = true).contains("[alice] " + text("minesweeper.select_difficulty_prompt") + "[하] | [중] | [상] | [최상]"))

        // The harness returns the commands behind the buttons the sneak-click offered, in order.
        val commands = s.sneakClickButtons()
        assertEquals(listOf("하", "중", "상", "최상").map { "/미니게임 지뢰찾기 start $it" }, commands)
        // The fourth button starts the expert game, labelled with colour code &5.
        assertTrue(s.run("alice: " + commands[3]).contains("[alice] " + text("minesweeper.start", "%diff%" to "&5[최상]")))
        assertEquals(MinesweeperDifficulty.EXPERT, logic(s)!!.difficulty)
    }

    @Test
    fun `start with a difficulty, reveal safely with numbers, flag, and lose on a mine`() = StandIn().use { s ->
        board(s)
        // An unknown difficulty name is refused and no session is created.
        assertTrue(s.run("alice: /미니게임 지뢰찾기 start 아무거나").contains("[alice] " + text("minesweeper.invalid_difficulty")))
        assertNull(logic(s))
        assertTrue(s.run("alice: /미니게임 지뢰찾기 start 중").contains("[alice] " + text("minesweeper.start", "%diff%" to "&e[중]")))
        val l = logic(s)!!
        // The second difficulty places 8 mines.
        assertEquals(8, l.totalMines)

        click(s, 0, 0)
        // The tile texts are read after three ticks.
        s.run("tick 3")
        assertFalse(l.gameOver)
        val numbers = shown(s).filterValues { it.isNotEmpty() }
        assertTrue(numbers.isNotEmpty())
        // Every non-empty tile text equals the logic's count of mines around that cell.
        numbers.forEach { (rc, t) -> assertEquals(l.countMinesAround(rc.first, rc.second).toString(), t) }

        // The first mine in row-major order.
        val (mr, mc) = (0..6).flatMap { r -> (0..6).map { c -> r to c } }.first { (r, c) -> l.hasMine[r][c] }
        click(s, mr, mc, sneak = true)
        assertEquals("🚩", shown(s)[mr to mc])
        // 7 is the 8 mines less the one flag.
        assertEquals(7, l.getMinesRemaining())
        // The second sneak-click removes the flag, so the plain click after it reveals the mine
        // instead of being blocked.
        click(s, mr, mc, sneak = true)
        val out = click(s, mr, mc)
        assertTrue(out.contains("[alice] " + text("minesweeper.lose_gameover")))
        // On a loss, all 8 mines are drawn as bombs, and only on mine cells.
        val bombs = shown(s).filterValues { it == "💣" }.keys
        assertEquals(8, bombs.size)
        assertTrue(bombs.all { (r, c) -> l.hasMine[r][c] })
        assertNull(logic(s))
    }

    @Test
    fun `revealing every safe cell wins with the seconds, the ranking and a record broadcast`() = StandIn().use { s ->
        board(s)
        s.run("alice: /미니게임 지뢰찾기 start 상")
        val l = logic(s)!!
        // Mines on row 0 and (1,0..4): one click at (6,6) opens every safe cell.
        l.isFirstClick = false
        for (c in 0..6) l.hasMine[0][c] = true
        for (c in 0..4) l.hasMine[1][c] = true
        // Moving the start 42 s back makes the win report 42 seconds.
        l.startTime = System.currentTimeMillis() - 42_000
        val out = click(s, 6, 6)
        assertTrue(out.contains("[alice] " + text("minesweeper.win_cleared", "%seconds%" to "42")), out.toString())
        assertTrue(out.contains("[broadcast] " + text("minesweeper.new_record", "%player%" to "alice", "%diff%" to "&c[상]", "%seconds%" to "42")), out.toString())
        s.run("tick 3")
        val cells = shown(s)
        for (r in 0..6) for (c in 0..6) if (l.revealed[r][c])
            // Each revealed tile shows its mine count, or no text when the count is zero.
            assertEquals(l.countMinesAround(r, c).let { if (it > 0) "$it" else "" }, cells[r to c], "($r,$c)")
        // The ranking line carries the difficulty label, the player and the 42 seconds.
        assertTrue(s.run("entities").any { it.contains("[상]") && it.contains("alice") && it.contains(text("minesweeper.hologram_rank_seconds", "%seconds%" to "42")) })
    }

    @Test
    fun `stop and info`() = StandIn().use { s ->
        s.run("join bob")
        assertTrue(s.run("bob: /미니게임 ms info").contains("[bob] " + text("minesweeper.info_not_set")))
        assertTrue(s.run("bob: /미니게임 ms start").contains("[bob] " + text("minesweeper.board_not_set")))
        assertTrue(s.run("bob: /미니게임 ms set").contains("[bob] " + text("common.no_permission")))
        board(s)
        assertTrue(s.run("bob: /미니게임 ms info").contains("[bob] " + text("minesweeper.info_idle")))
        s.run("alice: /미니게임 ms start")
        // start with no difficulty gives EASY.
        assertEquals(MinesweeperDifficulty.EASY, logic(s)!!.difficulty)
        // A second player cannot start while alice's game runs.
        assertTrue(s.run("bob: /미니게임 ms start").contains("[bob] " + text("minesweeper.already_playing")))
        assertTrue(s.run("bob: /미니게임 ms info").contains("[bob] " + text("minesweeper.info_active", "%player%" to "alice", "%seconds%" to "0")))
        assertTrue(s.run("bob: /미니게임 ms stop").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 ms stop").contains("[alice] " + text("minesweeper.force_stop")))
        assertNull(logic(s))
        s.run("tick 100")
        // After 100 ticks the control hologram is back to its idle text.
        assertTrue(s.run("entities").any { it.endsWith("\"" + text("minesweeper.hologram_ctrl_idle") + "\"") })
    }

    @Test
    fun `the first reveal is never a mine, whatever the cell and difficulty`() {
        // Runs every difficulty with a first reveal on each of the 49 cells, on a fresh logic each
        // time.
        for (d in MinesweeperDifficulty.values()) for (r in 0..6) for (c in 0..6) {
            val l = GameMinesweeperLogic(d)
            // reveal returns false, meaning no mine was hit. The full mine count is placed, and
            // the 3×3 block around the first cell is free of mines, with off-board neighbours read
            // as no mine by getOrNull.
            assertFalse(l.reveal(r, c))
            assertEquals(d.mineCount, l.hasMine.sumOf { row -> row.count { it } })
            for (i in -1..1) for (j in -1..1) assertFalse(l.hasMine.getOrNull(r + i)?.getOrNull(c + j) ?: false)
        }
    }

    @Test
    fun `flood fill opens from a zero, stops at numbers and flags, and opening all safe cells wins`() {
        // The test relies on (0,0) being the only mine, once the first-click placement is switched
        // off.
        val l = GameMinesweeperLogic()
        l.isFirstClick = false
        l.hasMine[0][0] = true
        l.toggleFlag(6, 0)
        // The flood from (6,6) opens the zero area, stops at the numbered cells next to (0,0), and
        // leaves the flagged (6,0) shut.
        l.reveal(6, 6)
        assertTrue(l.revealed[3][3] && l.revealed[1][1])
        assertFalse(l.revealed[0][0] || l.revealed[6][0])
        assertFalse(l.gameOver)
        // Revealing a flagged cell does nothing.
        l.reveal(6, 0)
        assertFalse(l.revealed[6][0])
        l.toggleFlag(6, 0)
        // Flagging a cell that is already revealed is refused.
        l.toggleFlag(3, 3)
        assertFalse(l.flagged[3][3])
        // (6,0) was the last safe cell left shut, so opening it wins.
        assertFalse(l.reveal(6, 0))
        assertTrue(l.gameOver && l.isWon)
    }
}
