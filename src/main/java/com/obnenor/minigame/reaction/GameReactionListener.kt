/*
 * Sends left-clicks aimed at the reaction board to GameReactionManager and ends a player's game
 * when that player quits. onInteract checks the action, then that a board exists, then the
 * manager's line-of-sight hit test. Only then does it cancel the event and pass the sneak state,
 * which lets the manager tell starting a game from playing one.
 */
package com.obnenor.minigame.reaction

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

class GameReactionListener(private val manager: GameReactionManager) : Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        // 좌클릭(허공 또는 블록)만 처리
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) return

        if (!manager.isBoardSet()) return

        val player = event.player
        if (!manager.isTargetHit(player)) return

        // 보드가 설정되어 있고, 플레이어가 보드를 때렸음을 가로챌 수 있습니다.
        event.isCancelled = true
        manager.processClick(player, player.isSneaking)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        // Compared by name; the manager keeps at most one session, so only its own player's quit
        // stops it.
        if (manager.getActivePlayerName() == player.name) {
            manager.stopGame(player)
        }
    }
}
