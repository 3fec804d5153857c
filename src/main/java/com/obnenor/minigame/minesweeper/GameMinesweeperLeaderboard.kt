/*
 * Keeps one lower-is-better LeaderboardStore per difficulty, keyed by the enum name, and routes
 * loads, queries and submissions to the matching store.
 */
package com.obnenor.minigame.minesweeper

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/**
 * 지뢰찾기 난이도별 랭킹 (적은 초가 상위)
 */
class GameMinesweeperLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val name: String, val seconds: Int)

    /**
     * The map is built from every enum value, so getValue below always finds a store; for example,
     * HARD uses minesweeper.leaderboard.HARD.
     */
    private val stores = MinesweeperDifficulty.values().associateWith {
        LeaderboardStore(plugin, "minesweeper.leaderboard.${it.name}", higherIsBetter = false)
    }

    fun load() = stores.values.forEach { it.load() }

    fun getTopEntries(difficulty: MinesweeperDifficulty, limit: Int): List<Entry> =
        stores.getValue(difficulty).top(limit).map { Entry(it.name, it.value.toInt()) }

    fun submitScore(player: Player, difficulty: MinesweeperDifficulty, seconds: Int): Boolean =
        stores.getValue(difficulty).submit(player, seconds.toLong())
}
