/*
 * Wraps a LeaderboardStore under "baseball.leaderboard" with higherIsBetter = false for attempt
 * counts. Attempts are widened to Long on submit, and stored values are narrowed back to Int for
 * Entry.
 */
package com.obnenor.minigame.baseball

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/**
 * 숫자야구 랭킹 (시도 횟수가 적을수록 높은 순위)
 */
class GameBaseballLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val displayName: String, val attempts: Int)

    private val store = LeaderboardStore(plugin, "baseball.leaderboard", higherIsBetter = false)

    fun load() = store.load()
    fun getTopEntries(): List<Entry> = store.top().map { Entry(it.name, it.value.toInt()) }
    fun submitScore(player: Player, attempts: Int): Boolean = store.submit(player, attempts.toLong())
}
