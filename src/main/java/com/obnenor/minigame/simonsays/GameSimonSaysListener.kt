/*
 * Turns Bukkit player events into calls on GameSimonSaysManager: a left click by a player on a
 * board tile becomes a tile click, and a quit by a player in the active session stops the game.
 */
package com.obnenor.minigame.simonsays

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

class GameSimonSaysListener(private val manager: GameSimonSaysManager) : Listener {

    /**
     * Running at HIGHEST with ignoreCancelled false means clicks that other handlers cancelled
     * still count.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) return
        if (!manager.isBoardSet()) return

        val player = event.player
        val playerBoardTile = manager.getBoardTile(player) ?: return

        // The click is cancelled only once a tile is found, so left clicks off the board behave as
        // usual.
        event.isCancelled = true
        val (r, c) = playerBoardTile
        manager.processClick(player, player.isSneaking, r, c)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        // A quit by any one player in the session ends the whole game.
        if (manager.isPlayerInActiveSession(player)) {
            manager.stopGame()
        }
    }
}
