/*
 * Ties one player to a baseball round and its board, with a 180-second countdown and the scheduler
 * task that runs it.
 */
package com.obnenor.minigame.baseball

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/**
 * 숫자야구 게임 세션
 */
class GameBaseballSession(
    val player: Player,
    val logic: GameBaseballLogic,
    val board: GameBaseballBoard
) {
    var secondsRemaining: Int = 180
    var timerTask: BukkitTask? = null
}
