package com.obnenor.minigame.rps

import com.obnenor.minigame.MinigamePlugin
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot

class RpsListener(
    private val plugin: MinigamePlugin,
    private val manager: RpsManager
) : Listener {

    /**
     * Fires at HIGHEST priority. A click on an own panel icon submits that choice;
     * a sneaking right-click near the board joins the game. Both cancel the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        // Off-hand fires a second interact event, and skipping it avoids submitting twice.
        if (event.hand != EquipmentSlot.HAND) return

        val isClick = event.action == Action.RIGHT_CLICK_AIR || event.action == Action.RIGHT_CLICK_BLOCK ||
                      event.action == Action.LEFT_CLICK_AIR  || event.action == Action.LEFT_CLICK_BLOCK
        if (!isClick) return

        val player = event.player

        // Check panel-icon hit first (works for both left and right click).
        val slot = manager.getOwnChoiceSlot(player)
        if (slot != null) {
            event.isCancelled = true
            manager.submitChoiceAt(player, slot)
            return
        }

        // Joining: only right-click + sneak.
        val isRight = event.action == Action.RIGHT_CLICK_AIR || event.action == Action.RIGHT_CLICK_BLOCK
        if (!isRight || !player.isSneaking) return

        when {
            // Player is near the board → join and consume event.
            manager.isBoardSet && manager.isNearBoard(player) -> {
                event.isCancelled = true
                manager.tryJoin(player)
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    fun onChat(event: AsyncPlayerChatEvent) {
        val player = event.player
        if (!manager.isAwaitingWager(player)) return

        event.isCancelled = true
        val message = event.message
        // Chat arrives off the main thread. The manager is called on the main thread with the
        // message captured beforehand.
        Bukkit.getScheduler().runTask(plugin, Runnable {
            manager.handleWagerInput(player, message)
        })
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        when {
            // A player in a session gives up rather than only leaving the queue.
            manager.isPlayerInSession(player) -> manager.giveUp(player)
            manager.isPlayerQueued(player)    -> manager.leaveQueue(player)
        }
    }
}
