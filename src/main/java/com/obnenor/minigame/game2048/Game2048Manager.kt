/*
 * Owns the single 2048 board in the world: its position, its display entities, and at most one
 * play session. The position comes either from config in loadConfig or from a player in
 * setBoardLocation, and both paths force-load the board's chunk and show the idle board with the
 * leaderboard. startGame builds fresh logic and a new board, then starts a countdown timer that
 * fires once per second. Clicks pass through getBoardTile and processClick, which move the logic,
 * animate for 6 ticks, then redraw the board or end the game. Both timeout and game over submit
 * the score and return to the idle board 200 ticks later.
 */
package com.obnenor.minigame.game2048

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import org.bukkit.Location
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

class Game2048Manager(private val plugin: MinigamePlugin) {

    /**
     * Null means no board is placed; isBoardSet and every spawn path check it first.
     */
    private var boardOrigin: Location? = null
    /**
     * setBoardLocation snaps this to 0, 90, 180 or 270, while a value from config is used exactly
     * as stored.
     */
    private var boardYaw: Float = 0f
    private var board: Game2048Board? = null
    private var session: Game2048Session? = null
    private var hologramConfig: HologramConfig = HologramConfig()
    /**
     * Records the force-loaded chunk so that cleanUp can release it later.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null

    val leaderboard = Game2048Leaderboard(plugin)

    // 애니메이션 중 추가 입력 방지
    private var animating = false

    /**
     * Leaderboard and hologram styling reload on every call, but the board is placed only when it
     * is enabled and the named world exists. Otherwise boardOrigin keeps its earlier value.
     */
    fun loadConfig() {
        leaderboard.load()

        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("2048.hologram"))

        val enabled = cfg.getBoolean("2048.board.enabled", false)
        if (!enabled) return
        val worldName = cfg.getString("2048.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return
        val loc = Location(world,
            cfg.getDouble("2048.board.x"),
            cfg.getDouble("2048.board.y"),
            cfg.getDouble("2048.board.z"))
        boardOrigin = loc
        boardYaw = cfg.getDouble("2048.board.yaw").toFloat()

        // Shifting block coordinates right by 4 gives chunk coordinates; for example, blockX -17
        // gives chunk -2.
        val chunkX = loc.blockX shr 4
        val chunkZ = loc.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ

        // spawnIdleBoard returns early while a session runs, so a reload during play leaves the
        // active board untouched.
        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // Ends any session and releases the old chunk before the new spot is stored.
        cleanUp()

        val loc = player.location
        // 블록 회전과 분리: yaw/pitch 제거 → 플레이어 시점 무관하게 항상 편평
        boardOrigin = loc.clone().apply { yaw = 0f; pitch = 0f }
        // For example, a player yaw of -100 normalises to 260, which snaps to 270.
        boardYaw = snapYaw(loc.yaw)

        val cfg = plugin.config
        cfg.set("2048.board.world", loc.world?.name)
        cfg.set("2048.board.x", loc.x)
        cfg.set("2048.board.y", loc.y)
        cfg.set("2048.board.z", loc.z)
        cfg.set("2048.board.yaw", boardYaw.toDouble())
        cfg.set("2048.board.enabled", true)
        plugin.saveConfig()

        val chunkX = boardOrigin!!.blockX shr 4
        val chunkZ = boardOrigin!!.blockZ shr 4
        boardOrigin!!.world?.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("game2048.board_set"))
    }

    /**
     * Replaces the current board entities with an idle board. The 200-tick delayed tasks call this
     * too, and the session check keeps a game started in the meantime from being overwritten.
     */
    private fun spawnIdleBoard() {
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        board = Game2048Board(origin, boardYaw, hologramConfig).also {
            it.spawnIdle(leaderboard.getTopEntries())
        }
    }

    fun startGame(player: Player) {
        if (session != null) {
            player.sendMessage(LangManager.msg("game2048.already_playing"))
            return
        }
        val origin = boardOrigin ?: run {
            player.sendMessage(LangManager.msg("game2048.board_not_set"))
            return
        }

        val logic = Game2048Logic()
        val newBoard = Game2048Board(origin, boardYaw, hologramConfig)
        // The previous board's entities are removed before the field points at the new board.
        board?.remove()
        board = newBoard

        val sess = Game2048Session(player, logic, newBoard)
        newBoard.spawnActive(logic, sess.secondsRemaining, leaderboard.getTopEntries())

        // The task first runs after 20 ticks and then every 20 ticks, so secondsRemaining drops by
        // one per second. If the session is gone, the task cancels itself.
        val timerTask = object : BukkitRunnable() {
            override fun run() {
                val s = session ?: run { cancel(); return }
                s.secondsRemaining--
                if (s.secondsRemaining <= 0) {
                    cancel()
                    // A call with no requester and timeout set takes the result path below.
                    stopGame(null, timeout = true)
                } else {
                    s.board.update(s.logic, s.secondsRemaining)
                }
            }
        }.runTaskTimer(plugin, 20L, 20L)

        sess.timerTask = timerTask
        session = sess
        player.sendMessage(LangManager.msg("game2048.start"))
    }

    /** requester가 null이면 진행 중인 게임이 없을 때 안내 메시지를 보내지 않는다. */
    fun stopGame(requester: Player? = null, timeout: Boolean = false) {
        val s = session ?: run {
            requester?.sendMessage(LangManager.msg("game2048.no_active_game"))
            return
        }
        // Clearing animating and session here means a pending animation callback finds session !=
        // s and does nothing.
        s.timerTask?.cancel()
        animating = false
        session = null

        if (timeout) {
            // 타임아웃: 결과 화면 표시 + 결과 안내 + 랭킹 갱신 후 자동 idle 복귀
            s.board.showResult(s.logic.won)
            s.player.sendMessage(LangManager.msg("game2048.timeout",
                "%score%" to s.logic.score.toString()))

            // The return value of submitScore decides whether the record broadcast is sent.
            val wasHighScore = leaderboard.submitScore(s.player, s.logic.score)
            s.board.updateRanking(leaderboard.getTopEntries())

            if (wasHighScore) {
                plugin.server.broadcast(
                    LangManager.msgWithComponents("game2048.new_record",
                        mapOf("%player%" to s.player.displayName()),
                        "%score%" to String.format(Locale.US, "%,d", s.logic.score)))
            }

            // 10초(200틱) 뒤 idle 보드 복귀
            plugin.server.scheduler.runTaskLater(plugin, Runnable { spawnIdleBoard() }, 200L)
        } else {
            s.player.sendMessage(LangManager.msg("game2048.force_stop",
                "%score%" to s.logic.score.toString()))
            // A manual stop skips scoring and goes straight back to the idle board.
            spawnIdleBoard()
        }
    }

    /**
     * 보드 타일 클릭 처리.
     * 세션이 없으면 웅크린 채 클릭해 게임을 시작하고, 있으면 (r, c)가 속한 존의 방향으로 이동한다.
     */
    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        // With no session, only a sneaking click starts a game; a plain click just shows the hint.
        val s = session ?: run {
            if (sneaking) startGame(player) else player.sendMessage(LangManager.msg("game2048.hint_start"))
            return
        }
        if (s.player.uniqueId != player.uniqueId) {
            player.sendMessage(LangManager.msgWithComponents("game2048.playing_by_other",
                mapOf("%player%" to s.player.displayName())))
            return
        }
        // Clicks during the 6-tick animation or after game over are dropped, not queued.
        if (s.logic.gameOver || animating) return

        val direction = tileToDirection(r, c) ?: return
        // The won flag is captured before the move, so the continue message fires only on the move
        // that first reaches a win.
        val wasWon = s.logic.won
        // When move returns null, nothing is animated and animating stays false.
        val slides = s.logic.move(direction) ?: return

        // 애니메이션 시작 (6틱 ≈ 0.3초)
        animating = true
        s.board.animateSlide(slides)

        // animating is reset before the session check, so input is never left locked even when the
        // callback bails out.
        plugin.server.scheduler.runTaskLater(plugin, Runnable {
            animating = false

            // 플레이어가 도중에 나가거나 세션이 바뀌었으면 무시
            if (session != s) return@Runnable

            // 타일 최종 상태 반영 및 새 타일 스폰 애니메이션
            s.board.finishAnimation(s.logic, s.secondsRemaining)

            // The session stays set until scoring and messages are done, then it is cleared and
            // the idle board is scheduled.
            if (s.logic.gameOver) {
                s.timerTask?.cancel()
                s.board.showResult(s.logic.won)

                val wasHighScore = leaderboard.submitScore(s.player, s.logic.score)
                s.board.updateRanking(leaderboard.getTopEntries())

                val msgKey = if (s.logic.won) "game2048.game_over_won" else "game2048.game_over_lost"
                s.player.sendMessage(LangManager.msg(msgKey, "%score%" to s.logic.score.toString()))

                if (wasHighScore) {
                    plugin.server.broadcast(
                        LangManager.msgWithComponents("game2048.new_record",
                            mapOf("%player%" to s.player.displayName()),
                            "%score%" to String.format(Locale.US, "%,d", s.logic.score)))
                }
                session = null

                // 10초(200틱) 뒤 idle 보드 자동 복귀
                plugin.server.scheduler.runTaskLater(plugin, Runnable { spawnIdleBoard() }, 200L)
            } else if (s.logic.won && !wasWon) {
                s.player.sendMessage(LangManager.msg("game2048.won_continue", "%score%" to s.logic.score.toString()))
            }
        }, 6L)
    }

    /**
     * 플레이어 시선이 게임 보드 타일을 가리키면 (row, col) 반환.
     * 아래를 보고 있지 않거나 시선 거리가 0.3~10 범위를 벗어나면 제외.
     */
    fun getBoardTile(player: Player): Pair<Int, Int>? {
        val origin = boardOrigin ?: return null
        if (player.world != origin.world) return null

        val eye = player.eyeLocation
        val dir = eye.direction
        if (dir.y >= -0.05) return null  // 아래를 보고 있지 않으면 스킵

        // The gaze is intersected with a horizontal plane 0.14 above the origin. For example, with
        // the eye 1.48 above that plane and dir.y -0.74, t comes out as 2.0.
        val dispY = origin.y + 0.14
        val t = (dispY - eye.y) / dir.y
        // A shallow or upward gaze is already rejected above, which also keeps dir.y away
        // from zero.
        if (t < 0.3 || t > 10.0) return null  // 보드를 향한 거리만 허용 (최대 ~10블록)

        val hx = eye.x + dir.x * t
        val hz = eye.z + dir.z * t

        // yaw 기준 로컬 좌표
        val rad = Math.toRadians(boardYaw.toDouble())
        // These are the right and forward unit vectors for the board's yaw; at yaw 0, right is
        // (-1, 0) and forward is (0, 1).
        val rX = -cos(rad)
        val rZ = -sin(rad)
        val fX = -sin(rad)
        val fZ = cos(rad)

        val dx = hx - origin.x
        val dz = hz - origin.z
        // Dot products project the hit offset onto those two axes.
        val lRight = dx * rX + dz * rZ
        val lFwd   = dx * fX + dz * fZ

        // 타일 간격 1.05블록, 원점을 4×4 보드 중앙으로 보고 인덱스 계산
        val c = Math.rint(lRight / Game2048Board.STEP + 1.5).toInt()
        val r = Math.rint(1.5 - lFwd / Game2048Board.STEP).toInt()
        // A hit more than half a step beyond the outer tiles falls outside 0..3 and returns null,
        // so the listener leaves the click uncancelled.
        return if (r in 0..3 && c in 0..3) r to c else null
    }

    /** 타일 위치가 속한 존을 이동 방향으로 변환. */
    private fun tileToDirection(r: Int, c: Int): Game2048Logic.Direction? {
        return Game2048Board.zoneOf(r, c)
    }

    private fun snapYaw(yaw: Float): Float {
        // The double modulo maps negative yaws into the range 0 to below 360.
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45f  -> 0f
            n < 135f -> 90f
            n < 225f -> 180f
            n < 315f -> 270f
            else     -> 0f
        }
    }

    fun isBoardSet(): Boolean = boardOrigin != null
    fun hasActiveSession(): Boolean = session != null
    fun getActivePlayerName(): String? = session?.player?.name
    fun getActiveScore(): Long? = session?.logic?.score

    /**
     * boardOrigin is left unchanged, so callers can respawn at the same spot.
     */
    fun cleanUp() {
        animating = false
        session?.timerTask?.cancel()
        session = null
        board?.remove()
        board = null
        loadedChunkKey?.let { (cx, cz) ->
            boardOrigin?.world?.setChunkForceLoaded(cx, cz, false)
        }
        loadedChunkKey = null
    }

    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        // The lowercased property serves as both the match key and the config path.
        val path = "2048.hologram.${property.lowercase()}"
        when (property.lowercase()) {
            "textshadow" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "background"  -> {
                // Only the leading # and a total length of 9 are checked, for example #80000000.
                if (!value.startsWith("#") || value.length != 9) return false
                cfg.set(path, value)
            }
            "rotate" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "bold"   -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "scale"  -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "billboard" -> {
                val name = value.uppercase()
                // valueOf serves only as a check; an unknown name returns false before anything is
                // written.
                try { Display.Billboard.valueOf(name) }
                catch (e: Exception) { return false }
                cfg.set(path, name)
            }
            "rotatepitch" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            else -> return false
        }
        plugin.saveConfig()
        // loadConfig re-reads hologramConfig and respawns the idle board, so the change shows at
        // once unless a game is running.
        loadConfig()
        return true
    }

    fun validateBoard() {
        if (!isBoardSet() || hasActiveSession()) return
        val origin = boardOrigin ?: return
        // The check runs only while the board's chunk is loaded.
        if (!origin.world.isChunkLoaded(origin.blockX shr 4, origin.blockZ shr 4)) return
        val b = board ?: return
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 2048 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            // Recovery is a full teardown followed by the same reload path used at startup.
            cleanUp()
            loadConfig()
        }
    }
}
