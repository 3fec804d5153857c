/*
 * Runs one number baseball round. It holds a secret of three distinct digits and an input buffer
 * that the player fills digit by digit. submitGuess scores the buffer against the secret, records
 * the attempt and clears the buffer. The round ends on a full match or after MAX_ATTEMPTS guesses.
 */
package com.obnenor.minigame.baseball

/**
 * 숫자야구 게임 로직
 */
class GameBaseballLogic {

    enum class InputResult { Added, Duplicate, Full, Deleted, Empty, SubmitSuccess, Incomplete }

    data class Attempt(val guess: String, val strike: Int, val ball: Int, val isOut: Boolean)

    companion object {
        const val DIGITS = 3
        const val MAX_ATTEMPTS = 9
    }

    // Three different digits 0-9
    val secret: List<Int> = (0..9).shuffled().take(DIGITS)

    private val input = mutableListOf<Int>()
    val currentInput: List<Int> get() = input

    private val history = mutableListOf<Attempt>()
    val attempts: List<Attempt> get() = history
    val attemptsCount: Int get() = history.size

    var won = false
        private set
    var gameOver = false
        private set

    fun inputDigit(digit: Int): InputResult {
        if (input.size >= DIGITS) return InputResult.Full
        if (digit in input) return InputResult.Duplicate
        input.add(digit)
        return InputResult.Added
    }

    fun deleteDigit(): InputResult {
        if (input.isEmpty()) return InputResult.Empty
        input.removeAt(input.lastIndex)
        return InputResult.Deleted
    }

    fun submitGuess(): InputResult {
        if (input.size < DIGITS) return InputResult.Incomplete
        // A strike is a right digit in the right place and a ball is a secret digit elsewhere. For
        // secret 1,2,3 and guess 3,2,4 that is one strike and one ball; isOut marks a guess with
        // neither.
        val strike = input.indices.count { input[it] == secret[it] }
        val ball = input.indices.count { input[it] != secret[it] && input[it] in secret }
        history.add(Attempt(input.joinToString(""), strike, ball, strike == 0 && ball == 0))
        input.clear()

        won = strike == DIGITS
        gameOver = won || history.size >= MAX_ATTEMPTS
        return InputResult.SubmitSuccess
    }
}
