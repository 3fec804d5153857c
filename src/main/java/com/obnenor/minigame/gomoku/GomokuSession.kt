/*
 * Groups the two players, the game logic and the board of one match with a 30-second countdown and
 * an optional scheduled task.
 */
package com.obnenor.minigame.gomoku

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.lang.LangManager
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

class GomokuSession(
    val playerBlack: Player,
    val playerWhite: Player,
    val logic: GomokuLogic,
    val board: GomokuBoard
) {
    var secondsRemaining: Int = 30
    var timerTask: BukkitTask? = null

    /**
     * Any type other than BLACK or WHITE, such as the EMPTY winner left after a draw, gives the
     * localized no-winner text.
     */
    fun getPlayerName(type: Int): String {
        return when(type) {
            GomokuLogic.BLACK -> MinigamePlugin.getPlayerName(playerBlack)
            GomokuLogic.WHITE -> MinigamePlugin.getPlayerName(playerWhite)
            else -> LangManager.raw("gomoku.no_winner")
        }
    }
}
