/*
 * Adapts a LeaderboardStore kept under "apple.leaderboard", with higherIsBetter set, to the apple
 * game: stored name and value pairs become Entry records, and player scores pass straight through
 * to submit.
 */
package com.obnenor.minigame.apple

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/**
 * 사과게임 랭킹 (높은 점수가 상위)
 */
class GameAppleLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val displayName: String, val score: Long)

    private val store = LeaderboardStore(plugin, "apple.leaderboard", higherIsBetter = true)

    fun load() = store.load()

    fun getTopEntries(): List<Entry> = store.top().map { Entry(it.name, it.value) }

    fun submitScore(player: Player, score: Long): Boolean = store.submit(player, score)
}
