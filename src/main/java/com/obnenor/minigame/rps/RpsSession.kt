/*
 * Holds one two-player match: each side's wager and choice, plus the countdown and its scheduled
 * timer task. Players are matched by unique ID.
 */
package com.obnenor.minigame.rps

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

class RpsSession(
    val playerA: Player,
    val wagerA: Long,
    val playerB: Player,
    val wagerB: Long
) {
    var secondsRemaining = 0
    var timerTask: BukkitTask? = null
    var choiceA: RpsChoice? = null
    var choiceB: RpsChoice? = null

    fun isParticipant(player: Player): Boolean =
        playerA.uniqueId == player.uniqueId || playerB.uniqueId == player.uniqueId

    /**
     * Any player other than playerA, participant or not, gets playerA back.
     */
    fun opponentOf(player: Player): Player =
        if (playerA.uniqueId == player.uniqueId) playerB else playerA

    /**
     * Any player other than playerA gets wagerB.
     */
    fun wagerOf(player: Player): Long =
        if (playerA.uniqueId == player.uniqueId) wagerA else wagerB
}
