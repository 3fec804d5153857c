/*
 * Turns left clicks on the gomoku board into moves and stops or leaves a game when a player quits.
 * The manager maps each click to a row and column.
 */
package com.obnenor.minigame.gomoku

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

class GomokuListener(private val manager: GomokuManager) : Listener {

    /**
     * Runs last and also receives clicks that other handlers already cancelled, so those clicks
     * still reach the board check.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) return
        if (!manager.isBoardSet()) return

        val player = event.player
        val tile = manager.getBoardTile(player) ?: return

        event.isCancelled = true
        val (r, c) = tile
        manager.processClick(player, player.isSneaking, r, c)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        if (manager.isPlayerInSession(player)) {
            manager.stopGame(false)
        }
        // Runs whether or not a session was stopped above.
        manager.leaveQueue(player)
    }
}
