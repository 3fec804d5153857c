/*
 * Bundles one player's 2048 logic and board with a countdown that starts at 180 seconds and the
 * task that drives it.
 */
package com.obnenor.minigame.game2048

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/**
 * 2048 게임 세션
 */
class Game2048Session(
    val player: Player,
    val logic: Game2048Logic,
    val board: Game2048Board
) {
    var secondsRemaining: Int = 180
    var timerTask: BukkitTask? = null
}
