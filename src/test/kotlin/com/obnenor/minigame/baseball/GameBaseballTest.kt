/*
 * Exercises the number-baseball keypad game. alice, an operator, places a 4 × 3 keypad, starts
 * with a sneak-click, then enters three distinct digits and submits; each guess is scored in
 * strikes and balls against session(s)!!.logic.secret. The scripted tests check chat lines and
 * display entities, and the last test drives GameBaseballLogic directly with no board. A game
 * allows nine attempts and 180 seconds, and the session is gone after a win, a ninth wrong guess
 * or a stop.
 */
package com.obnenor.minigame.baseball

import com.obnenor.minigame.StandIn
import com.obnenor.minigame.text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameBaseballTest {
    /** alice (op) at 0.5 64 0.5 facing +z sets the board; the keypad lies around her feet, 0.55 apart. */
    private fun board(s: StandIn) = s.run("join alice op", "tp alice 0.5 64 0.5 0 0", "alice: /미니게임 야구 set")

    /**
     * Keypad rows step 0.55 along -z from row 1.5, and columns step 0.55 along -x from column 1.
     * So key (0, 0) sits at x 1.05, z 1.325.
     */
    private fun aim(r: Int, c: Int) = "lookat alice ${0.5 - (c - 1) * 0.55} 64.07 ${0.5 + (1.5 - r) * 0.55}"
    private fun press(s: StandIn, r: Int, c: Int) = s.run(aim(r, c), "click alice left")
    /**
     * Digits 1 to 9 fill rows 0 to 2 left to right, so 5 maps to (4 / 3, 4 % 3) = (1, 1). 0 sits
     * below them at (3, 1), between DEL at (3, 0) and submit at (3, 2).
     */
    private fun digit(s: StandIn, d: Int) = if (d == 0) press(s, 3, 1) else press(s, (d - 1) / 3, (d - 1) % 3)
    private fun del(s: StandIn) = press(s, 3, 0)
    private fun submit(s: StandIn) = press(s, 3, 2)
    /**
     * Returns only the submit's output, which is where the result message appears.
     */
    private fun guess(s: StandIn, digits: List<Int>): List<String> { digits.forEach { digit(s, it) }; return submit(s) }
    private fun start(s: StandIn) = s.run(aim(0, 0), "sneak alice on", "click alice left", "sneak alice off")

    private fun session(s: StandIn) = s.session("야구") as GameBaseballSession?

    private fun shows(s: StandIn, t: String) = s.run("entities").any { it.contains(t) }

    @Test
    fun `set shows the keypad, a click hints, a sneak-click starts`() = StandIn().use { s ->
        assertTrue(board(s).contains("[alice] " + text("baseball.board_set")))
        // Ten light-blue blocks, one for each digit key.
        assertEquals(10, s.run("entities").count { it.endsWith("LIGHT_BLUE_CONCRETE") })
        assertTrue(press(s, 0, 0).contains("[alice] " + text("baseball.hint_start")))
        assertTrue(start(s).contains("[alice] " + text("baseball.start")))
        // The counter starts at 0 of 9 attempts with 180 seconds.
        assertTrue(shows(s, text("baseball.hologram_ctrl_active", "%attempts%" to "0", "%max%" to "9", "%seconds%" to "180")))
    }

    @Test
    fun `digits fill the input, a repeat is refused, DEL removes, a short submit is refused`() = StandIn().use { s ->
        board(s); start(s)
        digit(s, 1); digit(s, 0)
        // The input display shows the entered digits, with underscores for open places.
        assertTrue(shows(s, "[  1  0  _  ]"))
        // A digit already entered is refused rather than added.
        assertTrue(digit(s, 1).contains("[alice] " + text("baseball.duplicate_digit")))
        del(s)
        assertTrue(shows(s, "[  1  _  _  ]"))
        // Submitting two digits is refused and not counted as an attempt.
        assertTrue(submit(s).contains("[alice] " + text("baseball.submit_incomplete")))
        assertEquals(0, session(s)!!.logic.attemptsCount)
    }

    @Test
    fun `each guess shows in the history as strikes and balls or OUT`() = StandIn().use { s ->
        board(s); start(s)
        val secret = session(s)!!.logic.secret
        // Three digits absent from the secret give no strike and no ball, which shows as OUT.
        val out = ((0..9) - secret).take(3)
        guess(s, out)
        // Rotating the secret puts every digit in a wrong place: 0 strikes and 3 balls.
        guess(s, listOf(secret[1], secret[2], secret[0]))
        val line = { i: Int, g: List<Int> -> text("baseball.hologram_history_line", "%idx%" to "$i", "%guess%" to g.joinToString("")) }
        // History lines follow attempt order, each followed by its result.
        assertTrue(shows(s, line(1, out) + "OUT / " + line(2, listOf(secret[1], secret[2], secret[0])) + "0S 3B"))
        // A submit clears the input back to three open places.
        assertTrue(shows(s, "[  _  _  _  ]"))
    }

    @Test
    fun `guessing the number sends the success message, ranks the attempts and runs the reward`() = StandIn().use { s ->
        board(s)
        // The reward is keyed by attempt count: a win in exactly two attempts makes the console
        // run this command with %player% filled in.
        s.plugin.config.set("baseball.rewards.2", "say %player% 보상")
        start(s)
        val secret = session(s)!!.logic.secret
        guess(s, ((0..9) - secret).take(3))
        val out = guess(s, secret)
        // The success message is checked as literal text with the count 2 in it.
        assertTrue(out.contains("[alice] [야구] 축하합니다! 2회 만에 맞추셨습니다!"), out.toString())
        assertTrue(out.contains("[broadcast] " + text("baseball.new_record", "%player%" to "alice", "%count%" to "2")))
        assertTrue(out.contains("[console] > say alice 보상"))
        // The first recorded win ranks alice first with her 2 attempts.
        assertTrue(shows(s, text("baseball.hologram_rank_prefix", "%rank%" to "1") + "alice" + text("baseball.hologram_rank_score", "%count%" to "2")))
        assertTrue(shows(s, text("baseball.hologram_win_title")))
        // A win ends the session.
        assertNull(session(s))
    }

    @Test
    fun `nine wrong guesses end the game with the answer`() = StandIn().use { s ->
        board(s); start(s)
        val secret = session(s)!!.logic.secret
        // Swapping the last two digits keeps one strike and two balls, so this guess is always
        // wrong.
        val wrong = listOf(secret[0], secret[2], secret[1])
        repeat(8) { guess(s, wrong) }
        assertEquals(8, session(s)!!.logic.attemptsCount)
        val secretStr = secret.joinToString("")
        // The ninth wrong guess ends the game and reveals the secret.
        assertTrue(guess(s, wrong).contains("[alice] " + text("baseball.game_over_lost", "%secret%" to secretStr)))
        assertTrue(shows(s, text("baseball.hologram_answer", "%secret%" to secretStr)))
        assertTrue(shows(s, "\"GAME OVER\""))
        assertNull(session(s))
        // 200 ticks later the keypad shows its idle controls again.
        s.run("tick 200")
        assertTrue(shows(s, text("baseball.hologram_ctrl_idle")))
    }

    @Test
    fun `info tells the state, stop is for an admin or the player, and ends the game`() = StandIn().use { s ->
        board(s)
        s.run("join bob")
        assertTrue(s.run("bob: /미니게임 야구 info").contains("[bob] " + text("baseball.info_idle")))
        assertTrue(s.run("bob: /미니게임 야구 stop").contains("[bob] " + text("common.no_permission")))
        // alice may stop, but with no game running she is told there is none.
        assertTrue(s.run("alice: /미니게임 야구 stop").contains("[alice] " + text("baseball.no_active_game")))
        start(s); digit(s, 1); digit(s, 2); digit(s, 3); submit(s)
        // The Korean sub-command names give the same answers as info and stop.
        assertTrue(s.run("bob: /미니게임 야구 정보").contains("[bob] " + text("baseball.info_active", "%player%" to "alice", "%attempts%" to "1")))
        assertTrue(s.run("bob: /미니게임 야구 종료").contains("[bob] " + text("common.no_permission")))
        val secret = session(s)!!.logic.secret.joinToString("")
        // Stopping an active game counts as a loss and reveals the secret.
        assertTrue(s.run("alice: /미니게임 야구 stop").contains("[alice] " + text("baseball.game_over_lost", "%secret%" to secret)))
        assertNull(session(s))
    }

    @Test
    fun `admin-only sub-commands, usage, hologram and tab completion`() = StandIn().use { s ->
        s.run("join bob")
        assertTrue(s.run("bob: /미니게임 야구 set").contains("[bob] " + text("common.no_permission")))
        // set needs a player, so the console is refused.
        assertTrue(s.run("/미니게임 야구 set").contains("[console] " + text("common.player_only")))
        // bob may run start, but with no board placed he gets board_not_set.
        assertTrue(s.run("bob: /미니게임 야구 start").contains("[bob] " + text("baseball.board_not_set")))
        assertTrue(s.run("bob: /미니게임 야구 뭐").contains("[bob] " + text("baseball.usage")))
        assertTrue(s.run("/미니게임 야구 holo scale").contains("[console] " + text("baseball.holo_usage")))
        // The scale value must be a number.
        assertTrue(s.run("/미니게임 야구 holo scale big").contains("[console] " + text("baseball.holo_invalid")))
        assertTrue(s.run("/미니게임 야구 holo scale 1.2").contains("[console] " + text("baseball.holo_set", "%property%" to "scale", "%value%" to "1.2")))
        // bob, who is not an operator, is offered only start, stop and info, and nothing after
        // holo.
        assertEquals(listOf("[bob] tab: start, stop, info"), s.run("tab bob /미니게임 야구 "))
        assertEquals(listOf("[bob] tab: "), s.run("tab bob /미니게임 야구 holo "))
    }

    @Test
    fun `strikes, balls and OUT are counted by place and digit, and input holds three`() {
        val logic = GameBaseballLogic()
        // Splits the secret into its three digits; x is any digit outside it.
        val (a, b, c) = logic.secret
        val x = ((0..9) - logic.secret).first()
        fun tryGuess(vararg d: Int): GameBaseballLogic.Attempt {
            d.forEach { logic.inputDigit(it) }
            assertEquals(GameBaseballLogic.InputResult.SubmitSuccess, logic.submitGuess())
            return logic.attempts.last()
        }
        // a matches place 0 for a strike, c sits in place 1 but belongs in place 2 for a ball, and
        // x scores nothing: 1S 1B.
        assertEquals(GameBaseballLogic.Attempt("$a$c$x", 1, 1, false), tryGuess(a, c, x))
        assertEquals(GameBaseballLogic.Attempt("$a$b$x", 2, 0, false), tryGuess(a, b, x))
        // a and b each sit one place to the right of where they belong, giving two balls.
        assertEquals(GameBaseballLogic.Attempt("$x$a$b", 0, 2, false), tryGuess(x, a, b))
        // Deleting with nothing entered reports Empty.
        assertEquals(GameBaseballLogic.InputResult.Empty, logic.deleteDigit())
        listOf(a, b, c).forEach { logic.inputDigit(it) }
        // A fourth digit reports Full and is not kept, so the submit scores a, b, c.
        assertEquals(GameBaseballLogic.InputResult.Full, logic.inputDigit(x))
        assertEquals(GameBaseballLogic.InputResult.SubmitSuccess, logic.submitGuess())
        assertEquals(GameBaseballLogic.Attempt("$a$b$c", 3, 0, false), logic.attempts.last())
        assertTrue(logic.won && logic.gameOver)
        // The winning guess is the fourth attempt.
        assertEquals(4, logic.attemptsCount)
    }
}
