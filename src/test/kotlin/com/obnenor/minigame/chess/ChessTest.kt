/*
 * Plays chess through scripted StandIn clicks. alice places the board, both players queue by
 * sneak-clicking it, and the test reads from the start messages which of them got white. Each move
 * is two clicks, select then target. The tests check turn order, highlight blocks, piece counts
 * from the chess glyphs in the entity listing, mate and give-up results, the ranking hologram and
 * the move clock.
 */
package com.obnenor.minigame.chess

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChessTest {
    // Board set by alice at 0 64 0 facing +z; square (r, c) lies at x = -(c-3.5)*0.5, z = (3.5-r)*0.5
    private fun look(p: String, r: Int, c: Int) = "lookat $p ${-(c - 3.5) * 0.5} 64.05 ${(3.5 - r) * 0.5}"
    /**
     * With look's formula, square (0, 0) lies at x 1.75, z 1.75 and (7, 7) at x -1.75, z -1.75.
     */
    private fun StandIn.click(p: String, r: Int, c: Int) = run(look(p, r, c), "click $p left")
    private fun StandIn.move(p: String, fr: Int, fc: Int, tr: Int, tc: Int) = click(p, fr, fc) + click(p, tr, tc)
    /**
     * Counts entity lines holding any of the six black-piece glyphs, which stand for pieces of
     * both colours here, since the start position yields 32.
     */
    private fun StandIn.pieces() = run("entities").count { l -> "♚♛♜♝♞♟".any { it in l } }

    /** Sets the board, queues alice, then bob starts; returns (white, black). */
    private fun StandIn.start(): Pair<String, String> {
        val set = run("join alice op", "join bob", "tp alice 0 64 0 0 0", "alice: /미니게임 체스 set",
            "tp alice 0 64 -3.5 0 0", "tp bob 1 64 -3.5 0 0")
        assertTrue(set.contains("[alice] " + text("chess.board_set")))
        // Three sneak-clicks by alice register, cancel and register her again, so the last line
        // must be the registration.
        val q = run(look("alice", 4, 4), "sneak alice on", "click alice left", "click alice left", "click alice left")
        assertTrue(q.contains("[alice] " + text("chess.waiting_cancelled")) && q.last() == "[alice] " + text("chess.waiting_registered"))
        // bob's sneak-click completes the pair and starts the game.
        val out = run(look("bob", 4, 4), "sneak bob on", "click bob left", "sneak alice off", "sneak bob off")
        // Only the start messages say who plays white.
        val white = if (out.contains("[alice] " + text("chess.start_white"))) "alice" else "bob"
        val black = if (white == "alice") "bob" else "alice"
        assertTrue(out.contains("[$black] " + text("chess.start_black")), out.toString())
        return white to black
    }

    @Test
    fun `select marks targets, moves pass the turn, a capture removes a piece and a mate ranks the winner`() = StandIn().use { s ->
        val (w, b) = s.start()
        assertEquals(32, s.pieces())
        assertEquals(listOf("[$b] " + text("chess.not_your_turn")), s.click(b, 1, 4))
        assertEquals(listOf("[$w] " + text("chess.select_own_piece")), s.click(w, 3, 4))
        s.click(w, 7, 1)
        val tiles = s.run("entities")
        // Selecting the b1 knight marks its own square yellow and its two targets, a3 and c3, red.
        assertEquals(1 to 2, tiles.count { "YELLOW_CONCRETE" in it } to tiles.count { "RED_CONCRETE" in it })
        assertEquals(listOf("[$w] " + text("chess.invalid_move")), s.click(w, 5, 1))
        // A legal move sends no chat and clears every highlight.
        assertEquals(emptyList<String>(), s.click(w, 5, 2))
        assertTrue(s.run("entities").none { "CONCRETE" in it })
        assertEquals(listOf("[$w] " + text("chess.not_your_turn")), s.click(w, 6, 3))
        // Black plays d5 and the knight takes it: one piece fewer.
        s.move(b, 1, 3, 3, 3); s.move(w, 5, 2, 3, 3)
        assertEquals(31, s.pieces())
        // Fool's mate: 2... e5 3. f3 a6 4. g4 Qh4#
        s.move(b, 1, 4, 3, 4); s.move(w, 6, 5, 5, 5); s.move(b, 1, 0, 2, 0); s.move(w, 6, 6, 4, 6)
        val end = s.move(b, 0, 3, 4, 7)
        assertTrue(end.contains("[$b] " + text("chess.win_normal")) && end.contains("[$w] " + text("chess.lose_normal")), end.toString())
        // After 200 ticks, the ranking hologram lists the winner first with one win.
        assertTrue(s.run("tick 200", "entities").any { "1위 $b 1승" in it })
    }

    @Test
    fun `giveup is broadcast and the clock loses the mover the match`() = StandIn().use { s ->
        var (w, b) = s.start()
        s.run("join carol")
        // carol is not in the match, so her giveup is refused.
        assertEquals("[carol] " + text("chess.giveup_not_playing"), s.run("carol: /미니게임 체스 giveup").last())
        assertTrue(s.run("alice: /미니게임 체스 info").contains("[alice] " + text("chess.info_active", "%white%" to w, "%black%" to b)))
        val gave = s.run("$w: /미니게임 체스 giveup")
        assertTrue(gave.contains("[$b] " + text("chess.win_normal")) && gave.contains("[broadcast] " + text("chess.give_up_broadcast", "%player%" to w)), gave.toString())
        // After the result clears, the same two players queue and start again, and white is read
        // afresh.
        val again = s.run("tick 200", look("alice", 4, 4), "sneak alice on", "click alice left", look("bob", 4, 4), "sneak bob on", "click bob left")
        w = if (again.contains("[alice] " + text("chess.start_white"))) "alice" else "bob"; b = if (w == "alice") "bob" else "alice"
        s.run("sneak alice off", "sneak bob off")
        s.move(w, 6, 4, 4, 4)
        // After e4 it is black to move, and black lets 600 ticks pass. Nothing happens by tick
        // 599; on tick 600 white wins and black loses on time.
        assertEquals(emptyList<String>(), s.run("tick 599"))
        assertEquals(listOf("[$w] " + text("chess.win_timeout"), "[$b] " + text("chess.lose_timeout")), s.run("tick 1"))
    }
}
