package com.obnenor.minigame.lightsout

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent

class GameLightsOutListener(private val manager: GameLightsOutManager) : Listener {

    /**
     * Runs last and even for already-cancelled events, so a board click is still handled and is
     * then cancelled here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        // 좌클릭(공기 중 또는 블록에 대해)이 아니면 무시
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) return
        
        // 판이 설정되지 않았다면 처리 안 함
        if (!manager.isBoardSet) return

        val player = event.player

        // 플레이어의 시야가 판의 어느 버튼을 향하고 있는지 계산
        val tile = manager.getBoardTile(player) ?: return

        // 클릭 이벤트 취소 (블록 뜯기지 않도록)
        event.isCancelled = true

        val (r, c) = tile
        manager.processClick(player, player.isSneaking, r, c)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        // Only the quitter's own session ends; a quit by anyone else leaves the running game
        // alone.
        if (manager.isPlayerInActiveSession(player)) {
            manager.stopGame(player)
        }
    }
}
