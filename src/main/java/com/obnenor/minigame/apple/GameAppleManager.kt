/*
 * Runs one shared apple board, whose place and right-angle yaw are kept in plugin config, with its
 * chunk force-loaded and a GameAppleBoard shown in idle or active mode. startGame refuses while a
 * GameAppleSession exists, so only one session is held at a time; a one-second timer counts it
 * down. processClick and processSubmit pass the owning player's input to GameAppleLogic and then
 * redraw the board. stopGame ends the session, records the score only on timeout, and restores the
 * idle board ten seconds later. getBoardTile turns a player's gaze into a row and column, while
 * cleanUp and validateBoard release or rebuild the board and its chunk ticket.
 */
package com.obnenor.minigame.apple

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

class GameAppleManager(private val plugin: MinigamePlugin) {

    /**
     * A null origin means no board has been placed; spawning, starting a game and ray casting all
     * return early without it.
     */
    private var boardOrigin: Location? = null
    private var boardYaw: Float = 0f
    private var board: GameAppleBoard? = null
    private var session: GameAppleSession? = null
    private var hologramConfig = HologramConfig()
    /**
     * Holds the chunk coordinates that were force-loaded, so cleanUp releases that same chunk.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null

    val leaderboard = GameAppleLeaderboard(plugin)

    // ══════════════ 설정 관리 ══════════════

    fun loadConfig() {
        leaderboard.load()

        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("apple.hologram"))

        // A disabled board, missing world name or unloaded world returns here, before any board
        // field is changed.
        if (!cfg.getBoolean("apple.board.enabled", false)) return
        val worldName = cfg.getString("apple.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return

        val origin = Location(
            world,
            cfg.getDouble("apple.board.x"),
            cfg.getDouble("apple.board.y"),
            cfg.getDouble("apple.board.z")
        )
        boardOrigin = origin
        boardYaw = cfg.getDouble("apple.board.yaw").toFloat()

        // shr 4 divides by 16 with flooring, so block -1 maps to chunk -1 and block 31 maps to
        // chunk 1.
        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ

        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // Ends any running game and releases the old chunk before the new place is adopted.
        cleanUp()

        val loc = player.location
        val origin = loc.clone()
        // The origin keeps zero yaw and pitch; the board's facing is held only in boardYaw.
        origin.yaw = 0f
        origin.pitch = 0f
        boardOrigin = origin

        boardYaw = snapYaw(loc.yaw)

        val cfg = plugin.config
        // The player's exact position and the snapped yaw are saved, so loadConfig rebuilds the
        // same board later.
        cfg.set("apple.board.world", loc.world?.name)
        cfg.set("apple.board.x", loc.x)
        cfg.set("apple.board.y", loc.y)
        cfg.set("apple.board.z", loc.z)
        cfg.set("apple.board.yaw", boardYaw.toDouble())
        cfg.set("apple.board.enabled", true)
        plugin.saveConfig()

        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        origin.world?.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("apple.board_set"))
    }

    // ══════════════ 게임 제어 ══════════════

    private fun spawnIdleBoard() {
        // Does nothing while a game runs, so the delayed call from stopGame is skipped if a new
        // game began within those ten seconds.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()

        val b = GameAppleBoard(origin, boardYaw, hologramConfig)
        b.spawnIdle(leaderboard.getTopEntries())
        board = b
    }

    fun startGame(player: Player) {
        if (session != null) {
            player.sendMessage(LangManager.msg("apple.already_playing"))
            return
        }
        val origin = boardOrigin ?: run {
            player.sendMessage(LangManager.msg("apple.board_not_set"))
            return
        }

        val logic = GameAppleLogic()
        val newBoard = GameAppleBoard(origin, boardYaw, hologramConfig)
        board?.remove()
        board = newBoard

        val newSession = GameAppleSession(player, logic, newBoard)
        newBoard.spawnActive(logic, newSession.secondsRemaining, leaderboard.getTopEntries())

        // 타이머 시작
        newSession.timerTask = object : BukkitRunnable() {
            override fun run() {
                // Cancels itself if the session was cleared by stopGame or cleanUp.
                val s = session ?: run { cancel(); return }
                // Runs every 20 ticks after a 20-tick delay, so each decrement is about one
                // second; reaching 0 ends the game as a timeout.
                s.secondsRemaining--
                if (s.secondsRemaining <= 0) {
                    cancel()
                    stopGame(timeout = true)
                } else {
                    s.board.update(s.logic, s.secondsRemaining)
                }
            }
        }.runTaskTimer(plugin, 20L, 20L)

        // Setting the session after scheduling works because the first timer run comes 20 ticks
        // later.
        session = newSession
        player.sendMessage(LangManager.msg("apple.start"))
        player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
    }

    fun stopGame(requester: Player? = null, timeout: Boolean = false) {
        val s = session
        if (s == null) {
            requester?.sendMessage(LangManager.msg("apple.no_active_game"))
            return
        }

        // The session is cleared before results are shown, so clicks during the result screen take
        // the no-session path in processClick.
        s.timerTask?.cancel()
        session = null

        if (timeout) {
            s.board.showResult(s.logic.score)
            s.player.sendMessage(LangManager.msg("apple.timeout", "%score%" to "${s.logic.score}"))
            s.player.playSound(s.player.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f)

            // submitScore reports whether this score is a new record, and only then is the
            // broadcast sent.
            val newRecord = leaderboard.submitScore(s.player, s.logic.score)
            s.board.updateRanking(leaderboard.getTopEntries())

            if (newRecord) {
                plugin.server.broadcast(LangManager.msgWithComponents("apple.new_record",
                    mapOf("%player%" to s.player.displayName()),
                    "%score%" to String.format(Locale.US, "%,d", s.logic.score)
                ))
            }

            // 10초 후 결과 해제하고 대기 모드
            object : BukkitRunnable() {
                override fun run() { spawnIdleBoard() }
            }.runTaskLater(plugin, 200L)
        } else {
            // A forced stop only reports the score; nothing is submitted to the leaderboard.
            s.player.sendMessage(LangManager.msg("apple.force_stop", "%score%" to "${s.logic.score}"))
            spawnIdleBoard()
        }
    }

    // ══════════════ 입력 처리 ══════════════

    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        val s = session
        if (s == null) {
            // Without a game, a sneaking click starts one and a plain click only shows a hint.
            if (sneaking) {
                startGame(player)
            } else {
                player.sendMessage(LangManager.msg("apple.hint_start"))
            }
            return
        }

        // Players are compared by UUID, so only the session owner can click tiles.
        if (s.player.uniqueId != player.uniqueId) {
            player.sendMessage(LangManager.msgWithComponents("apple.playing_by_other",
                mapOf("%player%" to s.player.displayName())))
            return
        }

        val result = s.logic.click(r, c)
        // The board is redrawn after every click, whatever the result.
        s.board.update(s.logic, s.secondsRemaining)

        when (result) {
            is GameAppleLogic.ClickResult.StartSelected,
            is GameAppleLogic.ClickResult.EndSelected -> {
                player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1f, 1.2f)
            }
            is GameAppleLogic.ClickResult.SelectionDeselected -> {
                player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_OFF, 1f, 0.8f)
            }
            is GameAppleLogic.ClickResult.Failed -> {
                player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
                player.sendMessage(LangManager.msg("apple.invalid_tile"))
            }
            else -> {}
        }
    }

    fun processSubmit(player: Player) {
        val s = session ?: return
        if (s.player.uniqueId != player.uniqueId) return
        // Submitting is ignored until a start tile has been selected.
        if (s.logic.selectedStart == null) return

        val result = s.logic.submit()
        s.board.update(s.logic, s.secondsRemaining)

        when (result) {
            is GameAppleLogic.ClickResult.Cleared -> {
                player.playSound(player.location, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f)
                player.sendMessage(LangManager.msg("apple.cleared",
                    "%count%" to "${result.count}",
                    "%score%" to "${result.addedScore}"
                ))
                // After clearing, checks whether every cell of the logic grid is 0; if so, the
                // refill message and sound are sent.
                val isEmpty = s.logic.board.all { row -> row.all { it == 0 } }
                if (isEmpty) {
                    player.sendMessage(LangManager.msg("apple.board_refilled"))
                    player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f)
                }
            }
            is GameAppleLogic.ClickResult.Failed -> {
                player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
                player.sendMessage(LangManager.msg("apple.sum_not_ten"))
            }
            else -> {}
        }
    }

    // ══════════════ 레이캐스트 보조 ══════════════

    fun getBoardTile(player: Player): Pair<Int, Int>? {
        val origin = boardOrigin ?: return null
        if (player.world != origin.world) return null

        val eye = player.eyeLocation
        val dir = eye.direction

        // Only a downward gaze can reach the board plane, and the threshold also keeps dir.y far
        // from zero in the division below.
        if (dir.y >= -0.05) return null
        val targetY = origin.y + 0.07
        // The eye direction is a unit vector, so t is the distance in blocks along the gaze to the
        // plane; hits nearer than 0.3 or farther than 10 are ignored.
        val t = (targetY - eye.y) / dir.y
        if (t < 0.3 || t > 10.0) return null

        val hitX = eye.x + dir.x * t
        val hitZ = eye.z + dir.z * t

        val rad = Math.toRadians(boardYaw.toDouble())
        // Board axes from the yaw: at yaw 0, right is -X and forward is +Z.
        val rightX = -cos(rad); val rightZ = -sin(rad)
        val fwdX = -sin(rad); val fwdZ = cos(rad)

        val dx = hitX - origin.x
        val dz = hitZ - origin.z
        // Dot products project the hit offset onto the board's right and forward axes.
        val localRight = dx * rightX + dz * rightZ
        val localFwd = dx * fwdX + dz * fwdZ

        val spacing = GameAppleBoard.STEP
        // A hit at the origin maps to fractional column 8.5 and row 5.5, which puts the origin at
        // the grid's centre.
        val offsetC = 8.5
        val offsetR = 5.5

        // Math.rint rounds halves to even, so exactly 8.5 gives column 8, and localRight = 0.5 *
        // STEP gives column 9.
        val c = Math.rint(localRight / spacing + offsetC).toInt()
        // Rows count down as the gaze moves forward: localFwd = 5.5 * STEP gives row 0 and -5.5 *
        // STEP gives row 11.
        val r = Math.rint(offsetR - (localFwd / spacing)).toInt()

        // 12행 × 18열 보드 범위 검사
        if (r !in 0 until GameAppleLogic.ROWS) return null
        if (c !in 0 until GameAppleLogic.COLS) return null
        return r to c
    }

    private fun snapYaw(yaw: Float): Float {
        // Brings any yaw into 0 to 360 before snapping; -100 becomes 260, which snaps to 270, and
        // 330 snaps to 0.
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45f -> 0f; n < 135f -> 90f
            n < 225f -> 180f; n < 315f -> 270f
            else -> 0f
        }
    }

    // ══════════════ 상태 질의 ══════════════

    val isBoardSet: Boolean get() = boardOrigin != null
    fun hasActiveSession(): Boolean = session != null
    val activePlayerName: String? get() = session?.player?.name
    val activeScore: Long? get() = session?.logic?.score

    fun cleanUp() {
        session?.timerTask?.cancel()
        session = null
        board?.remove()
        board = null

        val key = loadedChunkKey
        if (key != null) {
            // Unforces the remembered chunk in the current origin's world.
            boardOrigin?.world?.setChunkForceLoaded(key.first, key.second, false)
        }
        loadedChunkKey = null
    }

    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        // Property names are case-insensitive and become the config key under apple.hologram.
        val p = property.lowercase()
        val path = "apple.hologram.$p"
        when (p) {
            "billboard" -> {
                val upper = value.uppercase()
                // Only names of Display.Billboard constants are accepted; they are stored
                // upper-cased.
                try { org.bukkit.entity.Display.Billboard.valueOf(upper) } catch (_: Exception) { return false }
                cfg.set(path, upper)
            }
            "scale" -> { cfg.set(path, value.toFloatOrNull() ?: return false) }
            "rotate" -> { cfg.set(path, value.toFloatOrNull() ?: return false) }
            "rotatepitch" -> { cfg.set(path, value.toFloatOrNull() ?: return false) }
            "background" -> {
                // Accepts "#" plus eight more characters, e.g. "#80000000"; the characters
                // themselves are not checked.
                if (value.startsWith("#") && value.length == 9) { cfg.set(path, value) } else return false
            }
            "textshadow" -> { cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false) }
            "bold" -> { cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false) }
            else -> return false
        }
        plugin.saveConfig()
        // Reloading reapplies the hologram settings, reloads the leaderboard, and respawns the
        // idle board unless a game is running.
        loadConfig()
        return true
    }

    fun validateBoard() {
        if (!isBoardSet) return
        if (hasActiveSession()) return
        val loc = boardOrigin ?: return
        // Skips the check while the board's chunk is not loaded.
        if (!loc.world.isChunkLoaded(loc.blockX shr 4, loc.blockZ shr 4)) return
        val b = board ?: return
        if (b.isBaseDead) {
            plugin.logger.warning("[hanMinigame] 사과게임 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            // cleanUp drops the board and chunk ticket, then loadConfig reads the saved place and
            // spawns a fresh idle board.
            cleanUp()
            loadConfig()
        }
    }
}
