/*
 * Turns player events into baseball board actions: a left-click on a board tile is cancelled and
 * passed to the manager as a row, column and sneak flag, and the active player quitting stops the
 * game.
 */
package com.obnenor.minigame.baseball

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

class GameBaseballListener(
        private val manager: GameBaseballManager
) : Listener {

    /**
     * Also runs for events already cancelled, so earlier listeners cannot block a board click.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) {
            return
        }
        if (!manager.isBoardSet()) return

        val player = event.player
        // Clicks that hit no tile return here, leaving the event uncancelled.
        val tile = manager.getBoardTile(player) ?: return

        event.isCancelled = true
        val (r, c) = tile
        manager.processClick(player, player.isSneaking, r, c)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        // Compares by player name, so only the active player's quit stops the game.
        if (manager.getActivePlayerName() == player.name) {
            manager.stopGame(player)
        }
    }
}
