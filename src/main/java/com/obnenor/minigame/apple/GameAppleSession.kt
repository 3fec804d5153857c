/*
 * Holds one player's apple game: its logic, its board, a 120-second countdown and the scheduler
 * task that runs it.
 */
package com.obnenor.minigame.apple

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/**
 * 사과게임 세션
 */
class GameAppleSession(
    val player: Player,
    val logic: GameAppleLogic,
    val board: GameAppleBoard
) {
    var secondsRemaining: Int = 120
    var timerTask: BukkitTask? = null
}
