/*
 * Routes player input into the aim game's manager. Left clicks go to the running session when
 * there is one, and to the start pad when there is none. Movement of a player the manager has
 * locked is pinned to that spot. Quitting ends the session if the quitting player is the active
 * one.
 */
package com.obnenor.minigame.aimhero

import org.bukkit.Location
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent

class GameAimHeroListener(private val manager: GameAimHeroManager) : Listener {
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onInteract(event: PlayerInteractEvent) {
        // Only left clicks count; right clicks and physical actions pass through untouched.
        if (event.action != Action.LEFT_CLICK_AIR && event.action != Action.LEFT_CLICK_BLOCK) return
        val player = event.player

        if (manager.hasActiveSession()) {
            // While a session runs, clicks from other players are ignored and not cancelled.
            if (manager.getActivePlayerName() != player.name) return
            // Cancel the block interaction and route the click into the game.
            event.isCancelled = true
            manager.processClick(player)
            return
        }

        // With no session, a click is consumed only if the manager reports that it hit the start
        // pad. The sneak state goes along as a flag.
        if (!manager.isStartPadHit(player)) return
        event.isCancelled = true
        manager.processIdleClick(player, player.isSneaking)
    }

    @EventHandler(ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        val to = event.getTo()
        val player = event.player
        val locked = manager.getLockLocation(player)
        // Only x, y and z are compared, and yaw and pitch come from the target, so a locked player
        // can still turn to aim.
        if (locked != null && (to.x != locked.x || to.y != locked.y || to.z != locked.z)) {
            val snapped = Location(to.world, locked.x, locked.y, locked.z, to.yaw, to.pitch)
            event.setTo(snapped)
        }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        if (manager.getActivePlayerName() == player.name) {
            manager.stopGame(player)
        }
    }
}
