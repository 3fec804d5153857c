/*
 * Turns left clicks aimed at a board tile into moves for the manager, and ends the running game
 * when its player leaves. All game state and rules stay in the manager.
 */
package com.obnenor.minigame.game2048

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

class Game2048Listener(private val manager: Game2048Manager) : Listener {

    /**
     * With ignoreCancelled set to false, this handler still runs for events that another listener
     * has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) return
        if (!manager.isBoardSet()) return

        val player = event.player
        val tile = manager.getBoardTile(player) ?: return

        // 보드를 바라보고 있으면 블록 파괴 차단 + 이동 처리
        event.isCancelled = true
        manager.processClick(player, player.isSneaking, tile.first, tile.second)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        if (manager.getActivePlayerName() == player.name) {
            manager.stopGame(player)
        }
    }
}
