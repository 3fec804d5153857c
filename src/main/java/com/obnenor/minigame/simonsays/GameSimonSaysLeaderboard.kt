/*
 * Wraps one LeaderboardStore under simonsays.leaderboard with higher scores ranking first,
 * converting the game's Int score to and from the store's Long values; submitScore passes on the
 * store's Boolean result.
 */
package com.obnenor.minigame.simonsays

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/** 사이먼 세이즈 순위표 (점수가 높을수록 상위) */
class GameSimonSaysLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val displayName: String, val score: Int)
    private val store = LeaderboardStore(plugin, "simonsays.leaderboard", higherIsBetter = true)
    fun load() = store.load()
    fun getTopEntries(): List<Entry> = store.top().map { Entry(it.name, it.value.toInt()) }
    fun submitScore(player: Player, score: Int): Boolean = store.submit(player, score.toLong())
}
