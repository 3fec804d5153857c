/*
 * Covers the 2048 board game both through scripted StandIn commands and through Game2048Logic
 * alone. alice, an operator at 0.5 64 0.5, places a 4 × 4 grid of tiles 1.05 apart, and a
 * sneak-click starts a game. Clicking an edge tile outside the centre slides every tile toward
 * that edge, and the numbers reappear only after a few ticks of animation. Tests plant values
 * through setBoard, read the shown numbers back with shown() and compare them with the logic's
 * board. One test reopens a StandIn on the same directory to see the board restored.
 */
package com.obnenor.minigame.game2048

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.entity.TextDisplay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.io.path.createTempDirectory

class Game2048Test {
    /** alice (op) at 0.5 64 0.5 facing +z sets the board; tiles are 1.05 apart around her feet. */
    private fun board(s: StandIn) = s.run("join alice op", "tp alice 0.5 64 0.5 0 0", "alice: /미니게임 2048 set")

    /**
     * Tile (0, 0) sits at x 0.5 + 1.5 × 1.05 = 2.075 and likewise z 2.075; columns run along -x
     * and rows along -z.
     */
    private fun aim(r: Int, c: Int) = "lookat alice ${0.5 - (c - 1.5) * 1.05} 64.14 ${0.5 + (1.5 - r) * 1.05}"
    private fun start(s: StandIn) = s.run(aim(0, 0), "sneak alice on", "click alice left", "sneak alice off")

    private fun session(s: StandIn) = s.session("2048") as Game2048Session?

    private fun setBoard(s: StandIn, vararg rows: Int) =
        session(s)!!.logic.board.forEachIndexed { r, row -> for (c in 0..3) row[c] = rows[r * 4 + c] }

    /** The numbers the board shows, read back from the tile texts by position. */
    private fun shown(s: StandIn): List<List<String>> {
        val g = List(4) { MutableList(4) { "?" } }
        // Matches only text displays at y 64.36, the tile numbers, and inverts aim's formula: x
        // 2.075 gives round(1.5 - 1.575 / 1.05) = 0, column 0. Cells with no text found stay "?".
        s.run("entities").mapNotNull { Regex("""TEXT_DISPLAY (\S+) 64\.36 (\S+) "(.*)"""").find(it) }.forEach { m ->
            val (x, z, t) = m.destructured
            g[Math.round(1.5 - (z.toDouble() - 0.5) / 1.05).toInt()][Math.round(1.5 - (x.toDouble() - 0.5) / 1.05).toInt()] = t
        }
        return g
    }
    /**
     * A zero tile shows as an empty string, matching its blank text.
     */
    private fun logicShown(l: Game2048Logic) = l.board.map { row -> row.map { if (it == 0) "" else "$it" } }
    private fun shows(s: StandIn, t: String) = s.run("entities").any { it.endsWith("\"$t\"") }

    @Test
    fun `set shows the idle board, a click hints, a sneak-click starts with two tiles, score and seconds`() = StandIn().use { s ->
        assertTrue(board(s).contains("[alice] " + text("game2048.board_set")))
        // The idle board is sixteen gray tiles.
        assertEquals(16, s.run("entities").count { it.contains("BLOCK_DISPLAY") && it.endsWith("GRAY_CONCRETE") })
        assertTrue(shows(s, text("game2048.hologram_ctrl_idle")))
        assertTrue(s.run(aim(0, 0), "click alice left").contains("[alice] " + text("game2048.hint_start")))
        assertTrue(start(s).contains("[alice] " + text("game2048.start")))
        val logic = session(s)!!.logic
        // A new game starts with exactly two tiles.
        assertEquals(2, logic.board.sumOf { row -> row.count { it != 0 } })
        assertEquals(logicShown(logic), shown(s))
        assertTrue(shows(s, text("game2048.hologram_info", "%score%" to "0", "%seconds%" to "180")))
    }

    @Test
    fun `an edge-middle click slides that way, merges once, scores and adds a tile`() = StandIn().use { s ->
        board(s); start(s)
        setBoard(s, 0, 0, 0, 0, 2, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        val logic = session(s)!!.logic
        // The near-left part of the centre tile (1,1) is still that tile, which moves nothing.
        s.run("lookat alice 1.3 64.14 0.8", "click alice left")
        assertEquals(listOf(2, 2, 4, 0), logic.board[1].toList())
        // The left-middle tile (1, 0) means LEFT.
        s.run(aim(1, 0), "click alice left")
        // Right after the click every number is blank while the slide plays.
        assertTrue(shown(s).flatten().all { it == "" })
        // After six ticks, 2, 2, 4 has become 4, 4 plus one new tile, three in all, and the merge
        // scores 4.
        s.run("tick 6")
        assertEquals(listOf(4, 4), logic.board[1].take(2))
        assertEquals(3, logic.board.sumOf { row -> row.count { it != 0 } })
        assertEquals(4L, logic.score)
        assertEquals(logicShown(logic), shown(s))
        assertTrue(shows(s, text("game2048.hologram_info", "%score%" to "4", "%seconds%" to "180")))
        // UP slides toward row 0
        setBoard(s, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0)
        // (0, 1) is on the top edge, so the 8 on (3, 0) slides to (0, 0).
        s.run(aim(0, 1), "click alice left", "tick 6")
        assertEquals(8, logic.board[0][0])
    }

    @Test
    fun `info names the player and score, stop is for the player or an admin`() = StandIn().use { s ->
        board(s); start(s)
        assertTrue(s.run("alice: /미니게임 2048 info").contains("[alice] " + text("game2048.info_active", "%player%" to "alice", "%score%" to "0")))
        s.run("join bob")
        assertTrue(s.run("bob: /미니게임 2048 stop").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 2048 stop").contains("[alice] " + text("game2048.force_stop", "%score%" to "0")))
        assertNull(session(s))
        assertTrue(shows(s, text("game2048.hologram_ctrl_idle")))
        assertTrue(s.run("bob: /미니게임 2048 info").contains("[bob] " + text("game2048.info_idle")))
        assertTrue(s.run("alice: /미니게임 2048 stop").contains("[alice] " + text("game2048.no_active_game")))
    }

    @Test
    fun `at the time limit the result shows, the score is ranked and the record broadcast`() = StandIn().use { s ->
        board(s); start(s)
        setBoard(s, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        // The 2 and 2 merge for a score of 4.
        s.run(aim(1, 0), "click alice left", "tick 6")
        // With one second left, twenty ticks reach the time limit.
        session(s)!!.secondsRemaining = 1
        val out = s.run("tick 20")
        assertTrue(out.contains("[alice] " + text("game2048.timeout", "%score%" to "4")), out.toString())
        assertTrue(out.contains("[broadcast] " + text("game2048.new_record", "%player%" to "alice", "%score%" to "4")), out.toString())
        assertTrue(shows(s, text("game2048.hologram_gameover_title")))
        val rank = text("game2048.hologram_rank_prefix", "%rank%" to "1") + "alice" + text("game2048.hologram_rank_score", "%score%" to "4")
        assertTrue(s.run("entities").any { it.contains(rank) })
        s.run("tick 200")
        assertTrue(shows(s, text("game2048.hologram_ctrl_idle")))
        // The ranking stays on the board after it returns to idle.
        assertTrue(s.run("entities").any { it.contains(rank) })
    }

    @Test
    fun `a board with no move left ends the game, won once 2048 is made`() = StandIn().use { s ->
        board(s); start(s)
        // Sliding left merges the two 1024s in row 0 into 2048, scoring 2048, and the game then
        // ends as won.
        setBoard(s, 1024, 1024, 8, 16, 8, 16, 32, 64, 16, 32, 64, 128, 32, 64, 128, 256)
        val out = s.run(aim(1, 0), "click alice left", "tick 6")
        assertTrue(out.contains("[alice] " + text("game2048.game_over_won", "%score%" to "2048")), out.toString())
        // The broadcast prints the score with a thousands separator, 2,048, while the player's
        // message shows 2048.
        assertTrue(out.contains("[broadcast] " + text("game2048.new_record", "%player%" to "alice", "%score%" to "2,048")), out.toString())
        assertTrue(shows(s, text("game2048.hologram_win_title")))
        assertNull(session(s))
    }

    @Test
    fun `holo scale restyles the idle board, bad values and non-admins are refused`() = StandIn().use { s ->
        board(s)
        assertTrue(s.run("alice: /미니게임 2048 holo scale 1.2").contains("[alice] " + text("game2048.holo_set", "%property%" to "scale", "%value%" to "1.2")))
        val title = s.server.getWorld("world")!!.entities.filterIsInstance<TextDisplay>().single { it.isValid && PlainTextComponentSerializer.plainText().serialize(it.text()) == text("game2048.hologram_title") }
        // The expected 0.72 is 1.2 × 0.6.
        assertEquals(0.72f, title.transformation.scale.x, 1e-4f)
        assertTrue(s.run("alice: /미니게임 2048 holo scale big").contains("[alice] " + text("game2048.holo_invalid")))
        s.run("join bob")
        assertTrue(s.run("bob: /미니게임 2048 holo scale 1.0").contains("[bob] " + text("common.no_permission")))
    }

    @Test
    fun `the board comes back from config yml after a restart`() {
        val dir = createTempDirectory().toFile()
        // The first StandIn only places the board and closes; the second reopens the same
        // directory.
        StandIn(dir = dir).use { board(it) }
        StandIn(dir = dir).use { s ->
            assertEquals(16, s.run("entities").count { it.contains("BLOCK_DISPLAY") })
            s.run("join alice", "tp alice 0.5 64 0.5 0 0")
            // alice rejoins without op here and can still start.
            assertTrue(start(s).contains("[alice] " + text("game2048.start")))
        }
    }

    @Test
    fun `the logic merges each tile once a move, scores the new tiles and returns null when nothing moves`() {
        val l = Game2048Logic()
        fun set(vararg v: Int) = l.board.forEachIndexed { r, row -> for (c in 0..3) row[c] = v[r * 4 + c] }
        set(2, 2, 2, 2, 4, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        // Row 0 is 2, 2, 2, 2 and row 1 is 4, 4, 8, 0 before sliding left.
        val moves = l.move(Game2048Logic.Direction.LEFT)!!
        // Each tile merges at most once per move: 2, 2, 2, 2 gives 4, 4 rather than 8, and 4, 4, 8
        // gives 8, 8 rather than 16. The score adds the new tiles, 4 + 4 + 8 = 16.
        assertEquals(listOf(4, 4), l.board[0].take(2))
        assertEquals(listOf(8, 8), l.board[1].take(2))
        assertEquals(16L, l.score)
        // TileMove lists source row and column, then target row and column: the last 2 in row 0
        // ends at column 1.
        assertTrue(Game2048Logic.TileMove(0, 3, 0, 1) in moves && Game2048Logic.TileMove(1, 2, 1, 1) in moves)
        set(2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        // 2, 4 pressed against the left wall and the top edge cannot move, so both calls return
        // null and no tile is added.
        assertNull(l.move(Game2048Logic.Direction.LEFT))
        assertNull(l.move(Game2048Logic.Direction.UP))
        assertEquals(listOf(2, 4, 0, 0), l.board[0].toList())
        assertEquals(2, l.board.sumOf { row -> row.count { it != 0 } })
    }
}
