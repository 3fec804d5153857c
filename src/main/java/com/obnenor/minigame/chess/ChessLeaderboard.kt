/*
 * Counts chess wins in a LeaderboardStore under "chess.leaderboard" with higherIsBetter set.
 * submitWin increments the player's count, and topEntries rebuilds the Entry list on every read.
 */
package com.obnenor.minigame.chess

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/** 체스 승리 횟수 랭킹 */
class ChessLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val name: String, val wins: Int)

    private val store = LeaderboardStore(plugin, "chess.leaderboard", higherIsBetter = true)

    fun load() = store.load()
    val topEntries: List<Entry>
        get() = store.top().map { Entry(it.name, it.value.toInt()) }
    fun submitWin(player: Player): Boolean = store.increment(player)
}
