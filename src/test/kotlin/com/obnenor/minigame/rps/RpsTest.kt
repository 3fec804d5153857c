/*
 * Tests rock-paper-scissors matches in which players bet time off their jail sentences.
 * StandIn(jail = true) supplies the jail plug-in, and "jail" commands set and read sentences.
 * board gives alice and bob 300 s each and puts them beside the board sneaking. match queues alice
 * with a one-minute wager taken from chat and then lets bob join. pick aims at a slot on a
 * player's own panel. The tests follow the turn from wager to choice to result, then check the
 * sentences the console reports.
 */
package com.obnenor.minigame.rps

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RpsTest {
    /** admin (op) sets the board at 0.5 64 0.5 facing +z; alice and bob stand beside it, each with 300 s. */
    private fun board(s: StandIn) = s.run(
        "join admin op", "admin: /미니게임 가위바위보 set", "join alice", "join bob", "jail alice 300", "jail bob 300",
        "tp alice 1.5 64 0.5", "tp bob -0.5 64 0.5", "sneak alice on", "sneak bob on"
    )

    /** alice waits with a one-minute wager, then bob joins: the match starts. */
    private fun match(s: StandIn): List<String> = board(s) + s.run("click alice right", "chat alice 1분", "tick", "click bob right")

    /** alice's panel is centred at x 2.1, bob's at x -1.1 (both y 65.4, z 2.5); slots step 0.6 toward -x. */
    private fun pick(s: StandIn, p: String, c: RpsChoice) =
        s.run("lookat $p ${(if (p == "alice") 2.1 else -1.1) + 0.6 - 0.6 * c.ordinal} 65.4 2.5", "click $p left")

    private fun label(c: RpsChoice) = "%choice%" to c.label

    @Test
    fun `an op sets the board, and joining needs the jail plug-in and a sentence`() {
        StandIn().use { s ->
            s.run("join admin op", "join carol", "tp carol 1 64 1", "sneak carol on")
            assertTrue(s.run("carol: /미니게임 가위바위보 set").contains("[carol] " + text("common.no_permission")))
            assertTrue(s.run("admin: /미니게임 가위바위보 set").contains("[admin] " + text("rps.board_set")))
            // Without the jail plug-in, joining is refused.
            assertTrue(s.run("click carol right").contains("[carol] " + text("rps.jail_plugin_missing")))
        }
        StandIn(jail = true).use { s ->
            board(s)
            s.run("join carol", "tp carol 1 64 1", "sneak carol on")
            // Carol has no sentence, so she cannot join.
            assertTrue(s.run("click carol right").contains("[carol] " + text("rps.not_jailed")))
            assertTrue(s.run("carol: /미니게임 rps info").contains("[carol] " + text("rps.info_idle")))
        }
    }

    @Test
    fun `the wager is taken from hidden chat, and bob's join starts the match with a panel each`() = StandIn(jail = true).use { s ->
        board(s)
        assertTrue(s.run("click alice right").contains("[alice] " + text("rps.wager_prompt")))
        val chat = s.run("chat alice 1분", "tick")
        // Only the acceptance line comes back. The chat line itself is not echoed to anyone.
        assertEquals(listOf("[alice] " + text("rps.wager_accepted", "%time%" to "1분 0초")), chat)
        val out = s.run("click bob right")
        assertTrue(out.contains("[bob] " + text("rps.match_found", "%opponent%" to "alice", "%my_wager%" to "1분 0초", "%opponent_wager%" to "1분 0초")), out.toString())
        val ents = s.run("entities")
        // Seven entities per panel (title, three icons, three labels), each hidden from the opponent
        assertEquals(7, ents.count { it.endsWith("hidden from bob") && it.contains(" 2.") })
        assertEquals(7, ents.count { it.endsWith("hidden from alice") && it.contains(" -") })
        assertTrue(s.run("admin: /미니게임 rps info").contains("[admin] " + text("rps.info_active")))
    }

    @Test
    fun `a wager over the sentence, in a wrong form or outgrown while waiting is refused`() = StandIn(jail = true).use { s ->
        board(s)
        s.run("click alice right")
        // A wager larger than the 300 s sentence is refused, and the message names the 5 minutes
        // remaining.
        assertEquals(listOf("[alice] " + text("rps.wager_insufficient", "%remaining%" to "5분 0초")), s.run("chat alice 5분 1초", "tick"))
        assertEquals(listOf("[alice] " + text("rps.wager_invalid_format")), s.run("chat alice 많이", "tick"))
        // Bob cannot join while alice's wager is still pending.
        assertTrue(s.run("click bob right").contains("[bob] " + text("rps.wait_for_pending")))
        // alice's sentence drops below her wager while she waits: bob takes the queue instead of a match
        val out = s.run("chat alice 1분", "tick", "jail alice 30", "click bob right")
        assertTrue(out.contains("[alice] " + text("rps.wager_insufficient", "%remaining%" to "30초")) && out.contains("[bob] " + text("rps.waiting_register")), out.toString())
    }

    @Test
    fun `after the count of three the winner's sentence drops and the loser's grows by the wager`() = StandIn(jail = true).use { s ->
        match(s)
        assertTrue(pick(s, "alice", RpsChoice.SCISSORS).contains("[alice] " + text("rps.choice_locked", label(RpsChoice.SCISSORS))))
        pick(s, "bob", RpsChoice.PAPER)
        // Nothing is decided in the first 40 ticks, and the result arrives within the next 21, so
        // by tick 61.
        assertFalse(s.run("tick 40").any { it.contains(text("rps.win", "%time%" to "1분 0초")) })
        val out = s.run("tick 21")
        assertTrue(out.contains("[alice] " + text("rps.win", "%time%" to "1분 0초")), out.toString())
        assertTrue(out.contains("[bob] " + text("rps.lose", "%time%" to "1분 0초")), out.toString())
        // The winner's sentence drops from 300 s to 240 s and the loser's grows to 360 s.
        assertEquals(listOf("[console] > jail alice", "[console] alice: 240s", "[console] > jail bob", "[console] bob: 360s"),
            s.run("jail alice", "jail bob"))
    }

    @Test
    fun `a draw asks for a new choice, and a player who quits the match loses it`() = StandIn(jail = true).use { s ->
        match(s)
        pick(s, "alice", RpsChoice.ROCK)
        pick(s, "bob", RpsChoice.ROCK)
        val out = s.run("tick 61")
        assertTrue(out.contains("[bob] " + text("rps.draw_retry", label(RpsChoice.ROCK))), out.toString())
        // After a draw both panels come back: 14 entities, seven per panel.
        assertEquals(14, s.run("entities").count { it.contains("hidden from") })
        assertTrue(s.run("quit bob").contains("[alice] " + text("rps.win", "%time%" to "1분 0초")))
        // Quitting during the match loses it, so alice wins and drops to 240 s.
        assertTrue(s.run("jail alice").contains("[console] alice: 240s"))
    }
}
