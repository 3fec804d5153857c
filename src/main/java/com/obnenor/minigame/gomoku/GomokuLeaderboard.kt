/*
 * Wraps a LeaderboardStore under gomoku.leaderboard where higher values rank first. Top values
 * become Int win counts, and submitWin hands the player to the store's increment.
 */
package com.obnenor.minigame.gomoku

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/** 오목 승리 횟수 랭킹 */
class GomokuLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val name: String, val wins: Int)

    private val store = LeaderboardStore(plugin, "gomoku.leaderboard", higherIsBetter = true)

    fun load() = store.load()
    fun getTopEntries(): List<Entry> = store.top().map { Entry(it.name, it.value.toInt()) }
    fun submitWin(player: Player): Boolean = store.increment(player)
}
