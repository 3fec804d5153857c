package com.obnenor.minigame.chess

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

class ChessListener(private val manager: ChessManager) : Listener {

    // Runs last and also sees cancelled events, so board clicks are always handled here
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) return
        if (!manager.isBoardSet()) return

        val player = event.player
        // Clicks that map to no board tile return here, so the event stays uncancelled and reaches
        // the world as usual.
        val boardCoords = manager.getBoardTile(player) ?: return

        // A click on the board never reaches the world
        event.isCancelled = true
        val (r, c) = boardCoords

        manager.processClick(player, player.isSneaking, r, c)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        if (manager.isPlayerInSession(player)) {
            // The manager holds one game, so any participant leaving stops the whole session.
            manager.stopGame(false)
        }
        manager.leaveQueue(player)
    }
}
