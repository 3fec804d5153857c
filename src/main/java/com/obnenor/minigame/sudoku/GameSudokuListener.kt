/*
 * Sends left clicks on the sudoku board to the manager and stops the game when a player in the
 * active session quits.
 */
package com.obnenor.minigame.sudoku

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

class GameSudokuListener(private val manager: GameSudokuManager) : Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        val action = event.action
        // Only left clicks play, so right clicks and physical actions are left untouched.
        if (action != Action.LEFT_CLICK_AIR && action != Action.LEFT_CLICK_BLOCK) return
        if (!manager.isBoardSet()) return
        val player = event.player
        // When no tile is returned, the event is left uncancelled and nothing else happens.
        val hit = manager.getBoardTile(player) ?: return

        // A click on the board is consumed by the game
        event.isCancelled = true

        val (r, c) = hit
        manager.processClick(player, player.isSneaking, r, c)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        // Any quit by a session player stops the whole game.
        if (manager.isPlayerInActiveSession(player)) {
            manager.stopGame()
        }
    }
}
