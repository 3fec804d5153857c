/*
 * Feeds a board game's manager. Left clicks that land on a board tile become moves. Starting to
 * sneak submits for the active player. Quitting stops the game for the active player.
 */
package com.obnenor.minigame.apple

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerToggleSneakEvent

class GameAppleListener(private val manager: GameAppleManager) : Listener {
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) return
        // No tile lookup is made until a board has been set.
        if (!manager.isBoardSet) return
        val player = event.player

        // A null result means the click missed the board, and the event is left as it was.
        // Otherwise the pair's two values are passed as separate arguments.
        val target = manager.getBoardTile(player) ?: return
        // Cancel the block interaction and route the click into the game.
        event.isCancelled = true
        manager.processClick(player, player.isSneaking, target.first, target.second)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        if (manager.activePlayerName == player.name) {
            manager.stopGame(player)
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    fun onSneak(event: PlayerToggleSneakEvent) {
        // Only the press of sneak submits. Releasing it fires the event with isSneaking false, and
        // that is skipped.
        if (!event.isSneaking) return
        val player = event.player
        if (manager.activePlayerName == player.name) {
            manager.processSubmit(player)
        }
    }
}
