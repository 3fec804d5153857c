/*
 * Holds the state of one player's round: its logic, board, locked location, the current target's
 * lifespan and elapsed ticks, and two scheduled tasks.
 */
package com.obnenor.minigame.aimhero

import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/** 에임히어로 한 판의 세션 */
class GameAimHeroSession(
    val player: Player,
    val logic: GameAimHeroLogic,
    val board: GameAimHeroBoard,
    val lockedLocation: Location
) {
    var targetLifespanTicks: Long = 0
    var targetElapsedTicks: Long = 0
    var shrinkTask: BukkitTask? = null
    var spawnTask: BukkitTask? = null
}
