/*
 * Wraps a LeaderboardStore at aimhero.leaderboard where higher scores rank first. It turns stored
 * Long values into Int scores for callers, and Int scores into Long on submit.
 */
package com.obnenor.minigame.aimhero

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/** 에임히어로 랭킹 (높은 점수가 위) */
class GameAimHeroLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val displayName: String, val score: Int)

    private val store = LeaderboardStore(plugin, "aimhero.leaderboard", higherIsBetter = true)

    fun load() = store.load()

    fun getTopEntries(): List<Entry> = store.top().map { Entry(it.name, it.value.toInt()) }

    fun submitScore(player: Player, score: Int): Boolean = store.submit(player, score.toLong())
}
