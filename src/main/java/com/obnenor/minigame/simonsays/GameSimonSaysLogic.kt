/*
 * Holds one simon-says run: a growing pattern of color indexes 0 to 3, the position of the next
 * expected input, and the count of finished rounds. start resets everything with one random color
 * and enters SHOWING_PATTERN. processInput advances through the pattern and, after the last color,
 * scores the round and returns to SHOWING_PATTERN. Nothing here sets PLAYER_INPUT.
 */
package com.obnenor.minigame.simonsays

import kotlin.random.Random

/** 사이먼 세이즈 게임 로직 */
class GameSimonSaysLogic {

    enum class State { IDLE, SHOWING_PATTERN, PLAYER_INPUT }

    var state: State = State.IDLE
    var startTime: Long = 0L
        private set
    var inputIndex: Int = 0
        private set

    private val pattern = mutableListOf<Int>()
    private var roundsCompleted = 0

    fun start() {
        startTime = System.currentTimeMillis()
        pattern.clear()
        pattern.add(Random.nextInt(4))
        inputIndex = 0
        roundsCompleted = 0
        state = State.SHOWING_PATTERN
    }

    fun getPattern(): List<Int> = pattern

    /** (correct, roundComplete) */
    fun processInput(colorIndex: Int): Pair<Boolean, Boolean> {
        // A wrong color returns (false, false) and leaves inputIndex and the score as they were.
        if (pattern.getOrNull(inputIndex) != colorIndex) return false to false
        inputIndex++
        if (inputIndex < pattern.size) return true to false
        // The round is done: input closes until the next playback ends.
        roundsCompleted++
        inputIndex = 0
        state = State.SHOWING_PATTERN
        return true to true
    }

    fun addNextColor() {
        pattern.add(Random.nextInt(4))
    }

    fun getScore(): Int = roundsCompleted
}
