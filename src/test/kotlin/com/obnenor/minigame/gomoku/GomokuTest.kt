/*
 * Scripts whole gomoku games through the StandIn harness (join, tp, lookat, sneak, click, tick)
 * and checks the lines each step prints, plus one test that drives GomokuLogic directly. look
 * turns a board intersection into world coordinates, and put aims a player there and clicks. setUp
 * sets the board from alice's spot and then moves both players off it. start queues alice, lets
 * bob start the match, and works out the colours from the start message. Every game test must call
 * setUp before start, because start aims at the board that setUp placed.
 */
package com.obnenor.minigame.gomoku

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GomokuTest {
    // Board set by alice at 0 64 0 facing +z; intersection (r, c) lies at x = -(c-7)*0.35, z = (7-r)*0.35
    private fun look(p: String, r: Int, c: Int) = "lookat $p ${-(c - 7) * 0.35} 64.05 ${(7 - r) * 0.35}"
    private fun StandIn.put(p: String, r: Int, c: Int) = run(look(p, r, c), "click $p left")

    /**
     * Alice is at 0 64 0 facing +z when she sets the board, which anchors it. Both players then
     * move to z -3. That is outside the z span the targets cover, from -2.45 for row 14 to 2.45
     * for row 0.
     */
    private fun StandIn.setUp(): List<String> = run("join alice op", "join bob", "tp alice 0 64 0 0 0",
        "alice: /미니게임 오목 set", "tp alice 0 64 -3 0 0", "tp bob 1 64 -3 0 0")

    /** Queues alice, then bob starts; returns (black, white). */
    private fun StandIn.start(): Pair<String, String> {
        // The first sneak-click queues alice and bob's sneak-click starts the match. Sneak is
        // switched off for both at the end, so later plain clicks from put place stones and do not
        // act on the queue.
        val out = run(look("alice", 7, 7), "sneak alice on", "click alice left", look("bob", 7, 7),
            "sneak bob on", "click bob left", "sneak alice off", "sneak bob off")
        // Only alice's line is checked. If she was not told she is black, bob is taken as black.
        return if (out.contains("[alice] " + text("gomoku.start_black"))) "alice" to "bob" else "bob" to "alice"
    }

    @Test
    fun `set, queue, leave the queue and start with both colours told`() = StandIn().use { s ->
        assertTrue(s.setUp().contains("[alice] " + text("gomoku.board_set")))
        // A plain click only hints. The first sneak-click registers alice and the second cancels,
        // and the expected list pins that order. Alice is still sneaking afterwards.
        val q = s.run(look("alice", 7, 7), "click alice left", "sneak alice on", "click alice left", "click alice left")
        assertEquals(listOf("[alice] " + text("gomoku.hint_start"), "[alice] " + text("gomoku.waiting_register"),
            "[alice] " + text("gomoku.waiting_cancel")), q)
        // carol waits and leaves: alice's click queues her rather than starting against carol
        s.run("join carol", "tp carol 1 64 -3 0 0", look("carol", 7, 7), "sneak carol on", "click carol left", "quit carol")
        // Alice is still sneaking from the earlier step, so this plain click re-queues her. Bob's
        // sneak-click then starts the match against her.
        val out = s.run("click alice left", look("bob", 7, 7), "sneak bob on", "click bob left")
        val black = if (out.contains("[alice] " + text("gomoku.start_black"))) "alice" else "bob"
        val white = if (black == "alice") "bob" else "alice"
        assertTrue(out.contains("[$white] " + text("gomoku.start_white")), out.toString())
        // info names both players by colour, and the names come from the start message read above.
        assertTrue(s.run("alice: /미니게임 오목 info").contains("[alice] " + text("gomoku.info_active", "%black%" to black, "%white%" to white)))
    }

    @Test
    fun `turns, a forbidden move and five in a row onto the ranking`() = StandIn().use { s ->
        s.setUp(); val (b, w) = s.start()
        // Black moves first, so white's click at the centre is refused with a message.
        assertEquals(listOf("[$w] " + text("gomoku.not_your_turn")), s.put(w, 7, 7))
        // Concrete entities are counted before any stone is placed, so the check below counts only
        // the new stones.
        val blocks = s.run("entities").count { "CONCRETE" in it }
        // Black builds (7,7)-(7,8) across and (5,9)-(6,9) down, while white plays far away on rows
        // 0 and 1. A legal move prints nothing.
        for ((p, r, c) in listOf(Triple(b, 7, 7), Triple(w, 0, 0), Triple(b, 7, 8), Triple(w, 0, 2),
                Triple(b, 5, 9), Triple(w, 0, 4), Triple(b, 6, 9), Triple(w, 1, 1))) assertEquals(emptyList<String>(), s.put(p, r, c))
        // Each of the eight stones adds exactly one concrete entity.
        assertEquals(blocks + 8, s.run("entities").count { "CONCRETE" in it })
        // A black stone at (7,9) would make the open three (7,7)-(7,9) across and the open three
        // (5,9)-(7,9) down at once, so it is refused as three-three.
        assertEquals(listOf("[$b] " + text("gomoku.forbidden_three_three")), s.put(b, 7, 9))
        // Black adds (4,9) and (3,9), so column 9 holds rows 3 to 6, since (7,9) was never placed.
        for ((p, r, c) in listOf(Triple(b, 4, 9), Triple(w, 1, 3), Triple(b, 3, 9), Triple(w, 1, 5))) s.put(p, r, c)
        // (2,9) makes exactly five in column 9, rows 2 to 6.
        val end = s.put(b, 2, 9)
        assertTrue(end.contains("[$b] " + text("gomoku.win")) && end.contains("[$w] " + text("gomoku.lose")), end.toString())
        // After 200 ticks an entity line carries the winner's ranking entry with one win.
        assertTrue(s.run("tick 200", "entities").any { it.contains("1위 $b 1승") })
    }

    @Test
    fun `giveup is broadcast and the clock loses the mover the match`() = StandIn().use { s ->
        s.setUp(); s.run("join carol")
        // var, because the second match below can give the colours to the other players.
        var (b, w) = s.start()
        // Carol is not in a match, so her giveup is refused.
        assertEquals("[carol] " + text("gomoku.giveup_not_playing"), s.run("carol: /미니게임 오목 giveup").last())
        val gave = s.run("$b: /미니게임 오목 giveup")
        // Giving up makes the opponent the winner and broadcasts the quitter's name.
        assertTrue(gave.contains("[$w] " + text("gomoku.win")) && gave.contains("[broadcast] " + text("gomoku.give_up_broadcast", "%player%" to b)), gave.toString())
        // A second match starts 200 ticks after the first, and b and w are re-read from it.
        s.run("tick 200"); s.start().let { b = it.first; w = it.second }
        // The mover is black, since black starts. No line comes through 599 ticks, and tick 600,
        // which is 30 s at 20 ticks a second, ends the match for the clock.
        assertEquals(emptyList<String>(), s.run("tick 599"))
        assertEquals(listOf("[$w] " + text("gomoku.win_timeout"), "[$b] " + text("gomoku.lose_timeout")), s.run("tick 1"))
    }

    @Test
    fun `black wins with exactly five and may not play overline, four-four or three-three`() {
        // Stones are written straight into board, which skips placeStone's turn and forbidden
        // checks. The turn stays at the logic's default, and the black cases rely on that being
        // black.
        fun logic(black: List<Pair<Int, Int>>, white: List<Pair<Int, Int>> = emptyList()) = GomokuLogic().apply {
            black.forEach { (r, c) -> board[r][c] = GomokuLogic.BLACK }; white.forEach { (r, c) -> board[r][c] = GomokuLogic.WHITE }
        }
        // Black already holds (7,3) to (7,6), so (7,7) makes exactly five and wins.
        val five = logic(listOf(7 to 3, 7 to 4, 7 to 5, 7 to 6))
        assertTrue(five.placeStone(7, 7)); assertTrue(five.isGameOver); assertEquals(GomokuLogic.BLACK, five.winner)
        // Filling (7,5) joins (7,2) to (7,7) into six in a row, which black may not play.
        val over = logic(listOf(7 to 2, 7 to 3, 7 to 4, 7 to 6, 7 to 7))
        assertFalse(over.placeStone(7, 5)); assertEquals(GomokuLogic.ForbiddenType.OVERLINE, over.lastForbiddenType)
        // (7,7) completes five across and a four down ((4,7) to (7,7)). The five wins rather than
        // the move being refused.
        val fiveAndFour = logic(listOf(7 to 3, 7 to 4, 7 to 5, 7 to 6, 4 to 7, 5 to 7, 6 to 7))
        assertTrue(fiveAndFour.placeStone(7, 7)); assertEquals(GomokuLogic.BLACK, fiveAndFour.winner)
        // White stones at (7,3) and (3,7) close one end of each line. (7,7) still makes two fours,
        // (7,4)-(7,7) and (4,7)-(7,7), so it is refused as four-four.
        val fourFour = logic(listOf(7 to 4, 7 to 5, 7 to 6, 4 to 7, 5 to 7, 6 to 7), listOf(7 to 3, 3 to 7))
        assertFalse(fourFour.placeStone(7, 7)); assertEquals(GomokuLogic.ForbiddenType.FOUR_FOUR, fourFour.lastForbiddenType)
        // (7,7) makes two open threes, (7,5)-(7,7) and (5,7)-(7,7).
        val threeThree = logic(listOf(7 to 5, 7 to 6, 5 to 7, 6 to 7))
        assertFalse(threeThree.placeStone(7, 7)); assertEquals(GomokuLogic.ForbiddenType.THREE_THREE, threeThree.lastForbiddenType)
        // The same six-in-a-row shape as the overline case wins for white, because the forbidden
        // moves bind only black.
        val whiteOver = logic(emptyList(), listOf(7 to 2, 7 to 3, 7 to 4, 7 to 6, 7 to 7)).apply { currentTurn = GomokuLogic.WHITE }
        assertTrue(whiteOver.placeStone(7, 5)); assertEquals(GomokuLogic.WHITE, whiteOver.winner)
    }
}
