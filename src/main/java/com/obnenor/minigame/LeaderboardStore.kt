package com.obnenor.minigame

import org.bukkit.entity.Player
import java.util.UUID

/**
 * 랭킹 저장소: config.yml 의 <path>.<uuid>.name / .value, 플레이어마다 최고 기록 하나.
 * Every game's leaderboard keeps its data through one of these.
 */
class LeaderboardStore(
    private val plugin: MinigamePlugin,
    private val path: String,
    private val higherIsBetter: Boolean
) {
    class Record(val uuid: UUID, val name: String, val value: Long)

    private val records = mutableMapOf<UUID, Record>()

    fun load() {
        records.clear()
        val section = plugin.config.getConfigurationSection(path) ?: return
        for (key in section.getKeys(false)) {
            val uuid = runCatching { UUID.fromString(key) }.getOrNull() ?: continue
            records[uuid] = Record(uuid, section.getString("$key.name") ?: key, section.getLong("$key.value"))
        }
    }

    fun top(limit: Int = TOP_SIZE): List<Record> {
        val order = compareBy<Record> { it.value }
        return records.values.sortedWith(if (higherIsBetter) order.reversed() else order).take(limit)
    }

    /** Keeps the player's best; true when the result enters or improves the top list. */
    fun submit(player: Player, value: Long): Boolean {
        val old = records[player.uniqueId]
        if (old != null && !better(value, old.value)) return false
        save(player, value)
        return top().any { it.uuid == player.uniqueId }
    }

    /** One more (a win); true when the player now stands in the top list. */
    fun increment(player: Player): Boolean {
        save(player, (records[player.uniqueId]?.value ?: 0L) + 1)
        return top().any { it.uuid == player.uniqueId }
    }

    private fun better(value: Long, than: Long) = if (higherIsBetter) value > than else value < than

    private fun save(player: Player, value: Long) {
        val record = Record(player.uniqueId, MinigamePlugin.getPlayerName(player), value)
        records[player.uniqueId] = record
        plugin.config.set("$path.${player.uniqueId}.name", record.name)
        plugin.config.set("$path.${player.uniqueId}.value", value)
        plugin.saveConfig()
    }

    companion object {
        const val TOP_SIZE = 5
    }
}
