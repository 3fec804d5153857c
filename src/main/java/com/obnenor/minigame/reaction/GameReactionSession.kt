package com.obnenor.minigame.reaction

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/**
 * The manager compares instances by reference to tell whether a scheduled task still belongs to
 * the running round.
 */
class GameReactionSession(val player: Player, val logic: GameReactionLogic, val board: GameReactionBoard) {
    var signalTask: BukkitTask? = null
    var timeoutTask: BukkitTask? = null
}
