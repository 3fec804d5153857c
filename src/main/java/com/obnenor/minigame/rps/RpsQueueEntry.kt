package com.obnenor.minigame.rps

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/** 가위바위보 대기열 항목 (걸 시간은 입력 전까지 null) */
class RpsQueueEntry(val player: Player) {
    var wager: Long? = null
    var timeoutTask: BukkitTask? = null
}
