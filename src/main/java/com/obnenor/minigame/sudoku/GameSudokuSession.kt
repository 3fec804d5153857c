/*
 * Holds a player's puzzle and board together with a timestamp set when the session is created.
 */
package com.obnenor.minigame.sudoku

import org.bukkit.entity.Player

class GameSudokuSession(
    val player: Player,
    val logic: GameSudokuLogic,
    val board: GameSudokuBoard
) {
    var lastActionTime: Long = System.currentTimeMillis()
}
