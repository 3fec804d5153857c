/*
 * Connects 2048 scores to a LeaderboardStore under "2048.leaderboard" with higherIsBetter set,
 * mapping stored name and value pairs to Entry and forwarding each submitted score unchanged.
 */
package com.obnenor.minigame.game2048

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/**
 * 2048 랭킹 (높은 점수가 상위)
 */
class Game2048Leaderboard(plugin: MinigamePlugin) {
    data class Entry(val displayName: String, val score: Long)

    private val store = LeaderboardStore(plugin, "2048.leaderboard", higherIsBetter = true)

    fun load() = store.load()

    fun getTopEntries(): List<Entry> = store.top().map { Entry(it.name, it.value) }

    fun submitScore(player: Player, score: Long): Boolean = store.submit(player, score)
}
