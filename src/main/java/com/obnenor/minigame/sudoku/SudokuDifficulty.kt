package com.obnenor.minigame.sudoku

import net.kyori.adventure.text.format.TextColor

/**
 * 스도쿠 난이도
 */
enum class SudokuDifficulty(
    val displayName: String,
    // Overridden on load from sudoku.givens.<NAME>.
    var givens: Int,
    val chatColorCode: String,
    val color: TextColor
) {
    EASY("하", 45, "&a", TextColor.color(0x55FF55)),
    MEDIUM("중", 36, "&e", TextColor.color(0xFFFF55)),
    HARD("상", 30, "&c", TextColor.color(0xFF5555)),
    EXPERT("최상", 25, "&5", TextColor.color(0xAA00AA));

    companion object {
        /** Korean display name, or English name in any case; null otherwise. */
        fun fromString(s: String): SudokuDifficulty? =
            values().firstOrNull { it.displayName == s || it.name.equals(s, ignoreCase = true) }
    }
}
