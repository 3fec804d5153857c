package com.obnenor.minigame.chess

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/** 체스 대국 세션 */
class ChessSession(
    val playerWhite: Player,
    val playerBlack: Player,
    val logic: ChessLogic,
    val board: ChessBoard
) {
    var secondsRemaining: Int = 30
    var timerTask: BukkitTask? = null
    // The square of the selected piece; null while nothing is selected
    var selectedRow: Int? = null
    var selectedCol: Int? = null
}
