/*
 * Drives the aim-hero game through StandIn. An op places the board and start spot, and alice
 * starts the game with a sneak left-click. The tests then read hologram text and target positions
 * from the printed entity list. Helpers build the board, start the game, format the status line
 * and aim at the lime target using fields 3 to 5 of its entity line. The last test checks
 * GameAimHeroLogic pacing on its own, without a server.
 */
package com.obnenor.minigame.aimhero

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameAimHeroTest {
    /** admin (op) sets the board at 0.5 64 0.5 facing +z and the start location at 0.5 64 -3; alice looks at the pad. */
    private fun board(s: StandIn) = s.run(
        "join admin op", "admin: /미니게임 에임히어로 set", "tp admin 0.5 64 -3 0 0", "admin: /미니게임 에임히어로 setstart",
        "join alice", "lookat alice 0.5 65 3"
    )

    private fun start(s: StandIn) = s.run("sneak alice on", "click alice left")

    private fun status(score: Int, misses: Int) = text("aimhero.hologram_status", "%score%" to "$score", "%misses%" to "$misses")

    /**
     * A text counts only when it appears as a whole quoted string in some entity line.
     */
    private fun shows(s: StandIn, line: String) = s.run("entities").any { it.contains("\"$line\"") }

    /** Looks at the lime target cube and clicks. */
    private fun shoot(s: StandIn): List<String> {
        // single fails the test unless exactly one lime target exists at that moment.
        val t = s.run("entities").single { it.contains("LIME_CONCRETE") }.split(" ")
        return s.run("lookat alice ${t[3]} ${t[4]} ${t[5]}", "click alice left")
    }

    @Test
    fun `an op sets board and start, a sneak-click on the pad starts and holds the player there`() = StandIn().use { s ->
        assertTrue(board(s).containsAll(listOf("[admin] " + text("aimhero.board_set"), "[admin] " + text("aimhero.start_location_set"))))
        assertTrue(s.run("alice: /미니게임 에임히어로 setstart").contains("[alice] " + text("common.no_permission")))
        assertTrue(s.run("click alice left").contains("[alice] " + text("aimhero.hint_start")))
        assertTrue(start(s).contains("[alice] " + text("aimhero.start")))
        val alice = s.server.getPlayer("alice")!!
        assertEquals(listOf(0.5, 64.0, -3.0), alice.location.let { listOf(it.x, it.y, it.z) })
        s.run("move alice 5 64 5")
        // The move is undone, so after starting the player stays at the start location.
        assertEquals(listOf(0.5, 64.0, -3.0), alice.location.let { listOf(it.x, it.y, it.z) })
        // The target lies 8 to 13 blocks ahead of the start location
        val z = s.run("entities").single { it.contains("LIME_CONCRETE") }.split(" ")[5].toDouble()
        // Start z is -3, so 8 to 13 blocks ahead gives 5 inclusive to 10 exclusive.
        assertTrue(z >= 5.0 && z < 10.0, "$z")
    }

    @Test
    fun `a look-and-click scores a hit, an expired target a miss, and five misses end and rank the game`() = StandIn().use { s ->
        board(s)
        start(s)
        // A click while looking up, away from the target, scores neither a hit nor a miss.
        s.run("lookat alice 0.5 80 -3", "click alice left")
        assertTrue(shows(s, status(0, 0)))
        shoot(s)
        assertTrue(shows(s, status(1, 0)))
        // The hit target is removed, and the next one shows up within the 9 ticks that follow.
        assertFalse(s.run("entities").any { it.contains("LIME_CONCRETE") })
        s.run("tick 9")
        assertTrue(s.run("entities").any { it.contains("LIME_CONCRETE") })
        // A 39-tick lifespan shrinks every 2 ticks, so the miss counts on the 20th step
        s.run("tick 39")
        assertTrue(shows(s, status(1, 0)))
        s.run("tick 1")
        assertTrue(shows(s, status(1, 1)))
        // With no more hits, targets keep expiring until the miss limit ends the game; the score
        // of 1 is then sent, broadcast and stored.
        val out = s.run("tick 200")
        assertTrue(out.contains("[alice] " + text("aimhero.gameover", "%score%" to "1")), out.toString())
        assertTrue(out.any { it.startsWith("[broadcast]") && it.contains("alice") }, out.toString())
        assertEquals(listOf(GameAimHeroLeaderboard.Entry("alice", 1)), s.plugin.let { p ->
            GameAimHeroLeaderboard(p).also { it.load() }.getTopEntries()
        })
        assertTrue(s.run("entities").any { it.contains(text("aimhero.hologram_rank_score", "%score%" to "1")) })
    }

    @Test
    fun `stop and info`() = StandIn().use { s ->
        s.run("join bob")
        assertTrue(s.run("bob: /미니게임 aimhero info").contains("[bob] " + text("aimhero.info_not_set")))
        board(s)
        assertTrue(s.run("bob: /미니게임 aimhero info").contains("[bob] " + text("aimhero.info_idle")))
        assertTrue(s.run("admin: /미니게임 aimhero stop").contains("[admin] " + text("aimhero.no_active_game")))
        start(s)
        shoot(s)
        assertTrue(s.run("bob: /미니게임 aimhero info").contains("[bob] " + text("aimhero.info_active", "%player%" to "alice", "%score%" to "1")))
        assertTrue(s.run("bob: /미니게임 aimhero stop").contains("[bob] " + text("common.no_permission")))
        assertTrue(s.run("alice: /미니게임 aimhero stop").contains("[alice] " + text("aimhero.force_stop", "%score%" to "1")))
        assertTrue(shows(s, text("aimhero.hologram_idle")))
        // A forced stop reports the score but submits nothing, so the leaderboard stays empty.
        assertTrue(GameAimHeroLeaderboard(s.plugin).also { it.load() }.getTopEntries().isEmpty())
    }

    @Test
    fun `lifespan and gap shrink per point down to their floors, and the game ends at maxMisses`() {
        val l = GameAimHeroLogic(40, 12, 2, 10, 3, 2, 3)
        // With no hits, the values are the starting lifespan 40 and gap 10.
        assertEquals(40L to 10L, l.currentLifespanTicks() to l.currentGapTicks())
        repeat(3) { l.registerHit() }
        // Three hits take 2 from each: 40 - 6 = 34 and 10 - 6 = 4.
        assertEquals(34L to 4L, l.currentLifespanTicks() to l.currentGapTicks())
        l.registerHit()
        // One more hit: the lifespan becomes 32, and the gap would be 2 but stops at its floor of
        // 3.
        assertEquals(32L to 3L, l.currentLifespanTicks() to l.currentGapTicks())
        repeat(20) { l.registerHit() }
        // After 24 hits, 40 - 48 is below the floor, so the lifespan holds at 12.
        assertEquals(12L to 3L, l.currentLifespanTicks() to l.currentGapTicks())
        repeat(2) { l.registerMiss() }
        assertFalse(l.isGameOver())
        l.registerMiss()
        assertTrue(l.isGameOver())
        // Misses leave the score alone: 24 hits, and the third miss is the one that ends the game.
        assertEquals(24 to 3, l.score to l.misses)
    }
}
