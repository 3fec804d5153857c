/*
 * Runs a one-player reaction-time game on a board placed in the world, with at most one session at
 * a time. The board's position and yaw come either from config (loadConfig) or from a player
 * (setBoardLocation). Its chunk is force-loaded and recorded in loadedChunkKey so that cleanUp can
 * release it. A sneaking click starts a session, a delayed task fires the signal, and a click or a
 * timeout task ends the round through endRound, which clears the session and schedules a return to
 * the idle board. Each scheduled task compares session with the session it captured, so tasks from
 * a finished round do nothing.
 */
package com.obnenor.minigame.reaction

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import kotlin.random.Random
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable

class GameReactionManager(private val plugin: MinigamePlugin) {

    /**
     * Null means no board is placed; isBoardSet, isTargetHit and spawnIdleBoard all key on it.
     */
    private var boardOrigin: Location? = null
    private var boardYaw: Float = 0f
    private var board: GameReactionBoard? = null
    private var session: GameReactionSession? = null
    private var hologramConfig: HologramConfig = HologramConfig()

    // 순위표
    val leaderboard = GameReactionLeaderboard(plugin)

    // config.yml에서 보드 위치, 홀로그램 설정, 순위 데이터를 읽어오고 대기 보드를 띄웁니다.
    fun loadConfig() {
        leaderboard.load()
        val cfg = plugin.config
        // Hologram settings are read before the enabled check, so they refresh even when the board
        // is disabled.
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("reaction.hologram"))
        if (!cfg.getBoolean("reaction.board.enabled", false)) return
        val worldName = cfg.getString("reaction.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return
        val origin = Location(
            world,
            cfg.getDouble("reaction.board.x"),
            cfg.getDouble("reaction.board.y"),
            cfg.getDouble("reaction.board.z")
        )
        boardOrigin = origin
        boardYaw = cfg.getDouble("reaction.board.yaw").toFloat()
        // shr 4 turns a block coordinate into a chunk coordinate and floors toward negative, e.g.
        // block x -17 gives chunk -2 and x 17 gives 1.
        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ
        spawnIdleBoard()
    }

    // 플레이어의 현재 위치와 방향으로 보드를 설치
    fun setBoardLocation(player: Player) {
        // cleanUp must run before boardOrigin is overwritten, because it releases the forced chunk
        // through the old origin's world and removes the old board.
        cleanUp()
        val loc = player.location.clone()
        // Facing is kept separately in boardYaw, snapped to a right angle, so the stored location
        // carries no rotation.
        loc.yaw = 0f
        loc.pitch = 0f
        boardOrigin = loc
        boardYaw = snapYaw(player.location.yaw)

        val cfg = plugin.config
        cfg.set("reaction.board.world", loc.world?.name)
        cfg.set("reaction.board.x", loc.x)
        cfg.set("reaction.board.y", loc.y)
        cfg.set("reaction.board.z", loc.z)
        cfg.set("reaction.board.yaw", boardYaw.toDouble())
        cfg.set("reaction.board.enabled", true)
        plugin.saveConfig()

        val cx = loc.blockX shr 4
        val cz = loc.blockZ shr 4
        loc.world?.setChunkForceLoaded(cx, cz, true)
        loadedChunkKey = cx to cz

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("reaction.board_set"))
    }

    private fun spawnIdleBoard() {
        // No idle board while a session runs, so the delayed call from endRound skips if a new
        // game started within those 100 ticks.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        board = GameReactionBoard(origin, boardYaw, hologramConfig).also { it.spawnIdle(leaderboard.getTopEntries()) }
    }

    fun startGame(player: Player) {
        if (session != null) {
            player.sendMessage(LangManager.msg("reaction.already_playing"))
            return
        }
        val origin = boardOrigin
        if (origin == null) {
            player.sendMessage(LangManager.msg("reaction.board_not_set"))
            return
        }

        // Each game gets a fresh board in its active layout, replacing the idle one.
        val logic = GameReactionLogic()
        val newBoard = GameReactionBoard(origin, boardYaw, hologramConfig)
        board?.remove()
        board = newBoard
        newBoard.spawnActive(leaderboard.getTopEntries())

        val activeSession = GameReactionSession(player, logic, newBoard)
        session = activeSession

        // 신호 타이머 시작
        val cfg = plugin.config
        val minSeconds = cfg.getDouble("reaction.signal.minSeconds", 1.0)
        // If maxSeconds is configured below minSeconds, it is raised to minSeconds, so the random
        // span is never negative and the delay equals minSeconds.
        val maxSeconds = cfg.getDouble("reaction.signal.maxSeconds", 10.0).coerceAtLeast(minSeconds)
        // Example: min 1.0, max 10.0 and a random 0.5 give 5.5 s, which becomes 110 ticks at 20
        // per second; the floor of 1 tick covers a zero delay.
        val delaySeconds = minSeconds + Random.nextDouble() * (maxSeconds - minSeconds)
        val delayTicks = (delaySeconds * 20).toLong().coerceAtLeast(1L)
            
        activeSession.signalTask = object : BukkitRunnable() {
            override fun run() {
                // A stopped or replaced session makes this stale task return without firing.
                if (session != activeSession) return
                fireSignal(activeSession)
            }
        }.runTaskLater(plugin, delayTicks)

        player.sendMessage(LangManager.msg("reaction.start"))
        player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
    }

    private fun fireSignal(activeSession: GameReactionSession) {
        activeSession.logic.fireSignal()
        activeSession.board.showSignal()
        activeSession.player.playSound(activeSession.player.location, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f)

        // The timeout is counted in ticks from the moment of the signal, not from the start; the
        // default 100 is 5 s.
        val timeoutTicks = plugin.config.getLong("reaction.signal.timeoutTicks", 100)
        activeSession.timeoutTask = object : BukkitRunnable() {
            override fun run() {
                if (session != activeSession) return
                endRound(activeSession, timedOut = true)
            }
        }.runTaskLater(plugin, timeoutTicks)
    }

    /** 플레이어의 클릭을 처리한다. Sneak 여부와 반응타겟 클릭을 기반으로 한다. */
    fun processClick(player: Player, sneaking: Boolean) {
        val s = session

        // 새 게임 시작 (웅크림 클릭)
        if (s == null) {
            // With no session, only a sneaking click starts a game; a plain click just gets a
            // hint.
            if (sneaking) {
                startGame(player)
            } else {
                player.sendMessage(LangManager.msg("reaction.hint_start"))
            }
            return
        }

        // 게임 중 (다른 사람인 경우)
        if (s.player.uniqueId != player.uniqueId) {
            // Other players cannot affect the running round; they are told who is playing.
            player.sendMessage(LangManager.msgWithComponents("reaction.playing_by_other", mapOf("%player%" to s.player.displayName())))
            return
        }

        // --- 현재 플레이어의 세션 제어 ---
        // 이미 끝난 라운드면 무시
        if (s.logic.phase == GameReactionLogic.Phase.DONE) return

        // 타격을 처리
        val result = s.logic.click()
        // TooEarly is compared by equality and Success by type, since Success carries
        // reactionMillis; any other result leaves the round running.
        if (result == GameReactionLogic.ClickResult.TooEarly) {
            endRound(s, tooEarly = true)
            return
        } else if (result is GameReactionLogic.ClickResult.Success) {
            endRound(s, reactionMillis = result.reactionMillis)
            return
        }
    }

    private fun endRound(
        session: GameReactionSession,
        reactionMillis: Long? = null,
        tooEarly: Boolean = false,
        timedOut: Boolean = false
    ) {
        // The tasks are cancelled and the session cleared before any feedback, so a task that
        // still runs sees a different session and returns.
        session.signalTask?.cancel()
        session.timeoutTask?.cancel()
        this.session = null

        // Exactly one branch runs, with the flags checked in the order tooEarly, timedOut,
        // reactionMillis.
        if (tooEarly) {
            session.board.showTooEarly()
            session.player.sendMessage(LangManager.msg("reaction.too_early"))
            session.player.playSound(session.player.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
        } else if (timedOut) {
            session.logic.markDone()
            session.board.showTimeout()
            session.player.sendMessage(LangManager.msg("reaction.timeout"))
            session.player.playSound(session.player.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
        } else if (reactionMillis != null) {
            session.board.showResult(reactionMillis)
            session.player.sendMessage(LangManager.msg("reaction.result", "%millis%" to reactionMillis.toString()))
            session.player.playSound(session.player.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f)

            // 리더보드 업데이트
            val rankUpdated = leaderboard.submitScore(session.player, reactionMillis)
            // 갱신 사항 보드판 즉각 반영
            session.board.updateRanking(leaderboard.getTopEntries())
            // 신기록이면 전체공지
            if (rankUpdated) {
                // The server-wide announcement happens only when submitScore reports a new record.
                plugin.server.broadcast(LangManager.msgWithComponents(
                    "reaction.new_record",
                    mapOf("%player%" to session.player.displayName()),
                    "%millis%" to reactionMillis.toString()
                ))
            }
        }

        // 5초(100틱) 뒤 대기 보드로 복귀
        object : BukkitRunnable() {
            /**
             * Scheduled for every outcome; spawnIdleBoard itself returns if another session began
             * in the meantime.
             */
            override fun run() {
                spawnIdleBoard()
            }
        }.runTaskLater(plugin, 100L)
    }

    /**
     * requester only receives the "no game" message; the stop notice goes to the session's own
     * player.
     */
    fun stopGame(requester: Player? = null) {
        val s = session
        if (s == null) {
            requester?.sendMessage(LangManager.msg("reaction.no_active_game"))
            return
        }
        s.signalTask?.cancel()
        s.timeoutTask?.cancel()
        session = null
        s.player.sendMessage(LangManager.msg("reaction.force_stop"))
        // Unlike endRound, the idle board returns at once.
        spawnIdleBoard()
    }

    // 타겟 히트 박스 검사 (타격 장치가 살아있는 경우)
    fun isTargetHit(player: Player): Boolean {
        val origin = boardOrigin ?: return false
        if (player.world != origin.world) return false
        val b = board ?: return false
        val targetLoc = b.targetHitLocation()

        // 플레이어 시선 방향으로 타겟까지의 투영 거리 계산
        val eye = player.eyeLocation
        val dir = eye.direction
        // eye.direction is a unit vector, so t is the distance along the line of sight to the
        // point nearest the target, e.g. a target 3 blocks ahead and 0.4 to the side gives t = 3
        // and a miss distance of 0.4.
        val vToTarget = targetLoc.toVector().subtract(eye.toVector())
        val t = vToTarget.dot(dir)

        // 타겟이 시선 뒤쪽이거나 너무 가까우면(0.1 미만), 너무 멀면(10 초과) 무시
        if (t < 0.1 || t > 10.0) return false
        val closest = eye.toVector().add(dir.clone().multiply(t))
        // 시선 위의 최근접점이 타겟에서 0.6 이내면 명중
        return closest.distance(targetLoc.toVector()) <= GameReactionBoard.HIT_RADIUS
    }

    private fun snapYaw(yaw: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so 360 is added and the modulo repeated: -100
        // becomes 260 and then snaps to 270.
        val n = ((yaw % 360) + 360) % 360
        // Each 90° band is centred on a cardinal angle, and 315 to 360 wraps back to 0.
        return when {
            n < 45f -> 0f
            n < 135f -> 90f
            n < 225f -> 180f
            n < 315f -> 270f
            else -> 0f
        }
    }

    fun isBoardSet(): Boolean = boardOrigin != null

    fun hasActiveSession(): Boolean = session != null

    fun getActivePlayerName(): String? = session?.player?.name

    /**
     * boardOrigin is kept, so isBoardSet stays true and a later loadConfig or spawnIdleBoard can
     * rebuild the board.
     */
    fun cleanUp() {
        session?.signalTask?.cancel()
        session?.timeoutTask?.cancel()
        session = null
        board?.remove()
        board = null
        // The chunk is released through the current origin's world, so this has to run before
        // boardOrigin changes.
        loadedChunkKey?.let { (x, z) -> boardOrigin?.world?.setChunkForceLoaded(x, z, false) }
        loadedChunkKey = null
    }

    /**
     * Chunk coordinates currently force-loaded for the board; null when none is held.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null

    /** 홀로그램 속성 개별 설정 */
    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        // The key is stored lower-cased, and each `return false` inside the when exits before
        // cfg.set, so an invalid value leaves the config untouched.
        cfg.set("reaction.hologram.${property.lowercase()}", when (property.lowercase()) {
            "textshadow", "bold" -> value.lowercase().toBooleanStrictOrNull() ?: return false
            "background" -> {
                // Only the "#" and the total length of nine characters are checked; the characters
                // after "#" are not validated.
                if (!value.startsWith("#") || value.length != 9) return false
                value
            }
            "rotate", "scale", "rotatepitch" -> value.toFloatOrNull() ?: return false
            "billboard" -> {
                val name = value.uppercase()
                // valueOf throws on unknown names; the upper-cased name is what gets stored.
                try { Display.Billboard.valueOf(name) } catch (_: Exception) { return false }
                name
            }
            else -> return false
        })
        plugin.saveConfig()
        // Reloading replaces the idle board with the new look, but during a session spawnIdleBoard
        // returns, so the change shows on the next board built.
        loadConfig() // 실시간 반영을 위한 리로드 로직 재호출
        return true
    }

    /**
     * 보드 엔티티가 사라졌는지 검사하고, 사라졌으면 설정을 다시 불러와 복구한다.
     */
    fun validateBoard() {
        if (!isBoardSet()) return
        if (hasActiveSession()) return // 게임 중에는 검사하지 않음

        val origin = boardOrigin ?: return
        // 청크가 로드되지 않았으면 검사하지 않음
        if (!origin.world.isChunkLoaded(origin.blockX shr 4, origin.blockZ shr 4)) return

        val b = board ?: return // 보드 객체가 없으면 검사하지 않음
        // Rebuilding through cleanUp then loadConfig restores the board and its forced chunk from
        // the saved config.
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 반응속도 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            cleanUp()
            loadConfig()
        }
    }
}
