/*
 * Defines the three rock-paper-scissors choices; each choice beats exactly one other, so equal
 * choices tie.
 */
package com.obnenor.minigame.rps

/** 가위바위보 선택지 */
enum class RpsChoice(val label: String) {
    SCISSORS("가위"),
    ROCK("바위"),
    PAPER("보");

    fun beats(other: RpsChoice): Boolean = when (this) {
        SCISSORS -> other == PAPER
        ROCK -> other == SCISSORS
        PAPER -> other == ROCK
    }
}
