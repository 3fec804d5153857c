package com.obnenor.minigame.lightsout

import org.bukkit.entity.Player

/**
 * 라이트아웃 미니게임 세션
 */
class GameLightsOutSession(
    val player: Player,
    val logic: GameLightsOutLogic,
    val board: GameLightsOutBoard
) {
    /**
     * Epoch milliseconds of the last click; it starts at the time the session is constructed.
     */
    var lastActionTime: Long = System.currentTimeMillis()
}
