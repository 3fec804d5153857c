/*
 * Wraps a LeaderboardStore under lightsout.leaderboard where lower values rank first, so fewer
 * clicks win. Click counts are widened to Long on submit and narrowed back to Int on read.
 */
package com.obnenor.minigame.lightsout

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/**
 * 라이츠아웃 랭킹 (클릭 수가 적을수록 높은 순위)
 */
class GameLightsOutLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val name: String, val clicks: Int)

    private val store = LeaderboardStore(plugin, "lightsout.leaderboard", higherIsBetter = false)

    fun load() = store.load()
    fun getTopEntries(): List<Entry> = store.top().map { Entry(it.name, it.value.toInt()) }
    fun submitScore(player: Player, clicks: Int): Boolean = store.submit(player, clicks.toLong())
}
