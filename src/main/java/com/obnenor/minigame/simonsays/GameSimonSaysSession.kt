/*
 * Groups the player, game logic and board of one running game.
 */
package com.obnenor.minigame.simonsays

import org.bukkit.entity.Player

class GameSimonSaysSession(val player: Player, val logic: GameSimonSaysLogic, val board: GameSimonSaysBoard)
