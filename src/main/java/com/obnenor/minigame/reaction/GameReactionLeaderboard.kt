/*
 * Wraps a LeaderboardStore under reaction.leaderboard where lower values rank first. Reaction
 * times stay as Long milliseconds both when submitted and when read back.
 */
package com.obnenor.minigame.reaction

import com.obnenor.minigame.LeaderboardStore
import com.obnenor.minigame.MinigamePlugin
import org.bukkit.entity.Player

/** 반응속도 순위표 (밀리초가 적을수록 상위) */
class GameReactionLeaderboard(plugin: MinigamePlugin) {
    data class Entry(val displayName: String, val millis: Long)
    private val store = LeaderboardStore(plugin, "reaction.leaderboard", higherIsBetter = false)
    fun load() = store.load()
    fun getTopEntries(): List<Entry> = store.top().map { Entry(it.name, it.value) }
    fun submitScore(player: Player, millis: Long): Boolean = store.submit(player, millis)
}
