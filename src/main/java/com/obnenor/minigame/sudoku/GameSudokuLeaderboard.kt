/*
 * Keeps one LeaderboardStore per SudokuDifficulty under sudoku.leaderboard.<enum name>, with fewer
 * seconds ranking first, so each difficulty is ranked separately; getValue always finds a store
 * because the map is built from every enum value.
 */
package com.obnenor.minigame.sudoku

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/**
 * 스도쿠 난이도별 랭킹 (적은 초가 상위)
 */
class GameSudokuLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val name: String, val seconds: Int)

    private val stores = SudokuDifficulty.values().associateWith {
        LeaderboardStore(plugin, "sudoku.leaderboard.${it.name}", higherIsBetter = false)
    }

    fun load() = stores.values.forEach { it.load() }

    fun getTopEntries(difficulty: SudokuDifficulty, limit: Int): List<Entry> =
        stores.getValue(difficulty).top(limit).map { Entry(it.name, it.value.toInt()) }

    fun submitScore(player: Player, difficulty: SudokuDifficulty, seconds: Int): Boolean =
        stores.getValue(difficulty).submit(player, seconds.toLong())
}
