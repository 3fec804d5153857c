/*
 * Turns left clicks into minesweeper moves. When a board is set and the manager maps the player to
 * a tile, the click is cancelled and passed on with the tile's two coordinates, with sneaking
 * meaning a flag. Quitting while in the active session stops the game.
 */
package com.obnenor.minigame.minesweeper

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

/**
 * 지뢰찾기 이벤트 리스너
 */
class GameMinesweeperListener(private val manager: GameMinesweeperManager) : Listener {

    /**
     * HIGHEST priority with ignoreCancelled=false means this handler still runs after other
     * handlers have cancelled the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) {
            return
        }

        if (!manager.isBoardSet()) return
        val player = event.player
        // A null tile means the click concerns no board tile, so the event is left untouched.
        val coords = manager.getBoardTile(player) ?: return

        // The event is cancelled only after a tile is found, so other left clicks keep their
        // normal effect.
        event.isCancelled = true

        // 웅크린 채 클릭하면 깃발 표시
        val isFlagging = player.isSneaking

        manager.processClick(player, isFlagging, coords.first, coords.second)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        // stopGame takes no player, so it is called only when the quitting player is the one in
        // the active session.
        if (manager.isPlayerInActiveSession(player)) {
            manager.stopGame()
        }
    }
}
