package com.obnenor.minigame.minesweeper

import net.kyori.adventure.text.format.TextColor

/**
 * 지뢰찾기 난이도
 */
enum class MinesweeperDifficulty(
    val displayName: String,
    // At most 40: the 7x7 board keeps the first click's 3x3 area free of mines.
    val mineCount: Int,
    val chatColorCode: String,
    val color: TextColor
) {
    EASY("하", 5, "&a", TextColor.color(0x55FF55)),
    MEDIUM("중", 8, "&e", TextColor.color(0xFFFF55)),
    HARD("상", 12, "&c", TextColor.color(0xFF5555)),
    EXPERT("최상", 16, "&5", TextColor.color(0xAA00AA));

    companion object {
        /** Korean display name, or English name in any case; null otherwise. */
        fun fromString(s: String): MinesweeperDifficulty? =
            values().firstOrNull { it.displayName == s || it.name.equals(s, ignoreCase = true) }
    }
}
