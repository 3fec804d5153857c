/*
 * Manages one Lights Out board placed in a world and at most one play session on it at a time. The
 * board position and facing come either from the plugin config (loadConfig) or from a player's
 * position (setBoardLocation, which also saves them). While a board is set, its chunk is
 * force-loaded, and cleanUp releases that chunk. Left-clicks are mapped to a tile by getBoardTile,
 * then processClick starts a game, toggles lights or quits. stopGame ends the session, reports the
 * outcome, submits cleared scores to the leaderboard and redraws the idle board after a delay.
 */
package com.obnenor.minigame.lightsout

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable
import org.bukkit.scheduler.BukkitTask
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

class GameLightsOutManager(private val plugin: MinigamePlugin) {

    companion object {
        /**
         * Idle limit in milliseconds. The once-per-second timer in startGame ends the session when
         * this much time has passed since lastActionTime, so the real timeout can run up to one
         * second longer.
         */
        private const val IDLE_TIMEOUT_MS = 60_000L
    }

    private var boardOrigin: Location? = null
    private var boardYaw: Float = 0f
    private var board: GameLightsOutBoard? = null
    private var session: GameLightsOutSession? = null
    private var hologramConfig: HologramConfig = HologramConfig()
    /**
     * Chunk coordinates that were force-loaded, kept so that cleanUp can release the same chunk.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null
    private var timerTask: BukkitTask? = null

    val leaderboard = GameLightsOutLeaderboard(plugin)

    fun loadConfig() {
        leaderboard.load()

        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("lightsout.hologram"))

        // If the board is disabled, has no world name or its world is not loaded, the method
        // returns here and boardOrigin keeps its previous value.
        if (!cfg.getBoolean("lightsout.board.enabled", false)) return
        val worldName = cfg.getString("lightsout.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return
        boardOrigin = Location(world, cfg.getDouble("lightsout.board.x"),
            cfg.getDouble("lightsout.board.y"), cfg.getDouble("lightsout.board.z"))
        boardYaw = cfg.getDouble("lightsout.board.yaw").toFloat()

        val loc = boardOrigin!!
        // An arithmetic shift right by 4 gives the chunk index and floors negative values, e.g.
        // blockX 17 gives 1 and blockX -1 gives -1.
        val chunkX = loc.blockX shr 4
        val chunkZ = loc.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = Pair(chunkX, chunkZ)

        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // Runs first so the old board, session, timer and forced chunk are released while
        // boardOrigin still points at the old spot.
        cleanUp()

        val loc = player.location
        // The origin keeps only the position. Facing is held separately in boardYaw, snapped to a
        // multiple of 90.
        boardOrigin = loc.clone().apply { yaw = 0f; pitch = 0f }
        boardYaw = snapYaw(loc.yaw)

        // Stores the exact coordinates and the snapped yaw and enables the board, so loadConfig
        // rebuilds the same board after a reload.
        plugin.config.apply {
            set("lightsout.board.world", loc.world?.name)
            set("lightsout.board.x", loc.x)
            set("lightsout.board.y", loc.y)
            set("lightsout.board.z", loc.z)
            set("lightsout.board.yaw", boardYaw.toDouble())
            set("lightsout.board.enabled", true)
        }
        plugin.saveConfig()

        val origin = boardOrigin!!
        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        origin.world?.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = Pair(chunkX, chunkZ)

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("lightsout.board_set"))
    }

    private fun spawnIdleBoard() {
        // Skipping during a session matters because stopGame schedules this call five seconds
        // later, and a new game may have started by then.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        val b = GameLightsOutBoard(origin, boardYaw, hologramConfig)
        b.spawnIdle(leaderboard.getTopEntries())
        board = b
    }

    fun startGame(player: Player) {
        if (session != null) {
            player.sendMessage(LangManager.msg("lightsout.already_playing"))
            return
        }
        val origin = boardOrigin ?: return

        val logic = GameLightsOutLogic()

        val newBoard = GameLightsOutBoard(origin, boardYaw, hologramConfig)
        board?.remove()
        board = newBoard
        newBoard.spawnActive(leaderboard.getTopEntries())
        // Draws the initial light state of the freshly created logic.
        newBoard.update(logic)

        session = GameLightsOutSession(player, logic, newBoard)

        // 1초마다 세션 비활성 타임아웃 체크
        timerTask = object : BukkitRunnable() {
            override fun run() {
                // The task cancels itself once no session exists. With a 20-tick delay and period,
                // the check runs about once per second.
                val s = session ?: run { cancel(); return }
                if (System.currentTimeMillis() - s.lastActionTime >= IDLE_TIMEOUT_MS) {
                    stopGame(idleTimeout = true)
                }
            }
        }.runTaskTimer(plugin, 20L, 20L)

        player.sendMessage(LangManager.msg("lightsout.start"))
        player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
    }

    /**
     * Branch order: clear wins over idleTimeout, and with neither flag set the player gets the
     * force-stop message.
     */
    fun stopGame(requester: Player? = null, clear: Boolean = false, idleTimeout: Boolean = false) {
        val s = session ?: run {
            requester?.sendMessage(LangManager.msg("lightsout.no_active_game"))
            return
        }

        // The timer and session are cleared before any messages, so the listener and processClick
        // treat the game as over at once. The board entities stay until the delayed respawn.
        timerTask?.cancel()
        timerTask = null
        session = null

        if (clear) {
            s.board.showResult(s.logic.clicks)
            s.player.sendMessage(
                LangManager.msg("lightsout.cleared", "%clicks%" to s.logic.clicks.toString())
            )
            s.player.playSound(s.player.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f)

            // The broadcast below is sent only when submitScore returns true.
            val rankUpdated = leaderboard.submitScore(s.player, s.logic.clicks)
            s.board.updateRanking(leaderboard.getTopEntries())

            if (rankUpdated) {
                plugin.server.broadcast(
                    LangManager.msgWithComponents("lightsout.new_record",
                        mapOf("%player%" to s.player.displayName()),
                        "%clicks%" to s.logic.clicks.toString())
                )
            }
        } else if (idleTimeout) {
            s.player.sendMessage(LangManager.msg("lightsout.idle_timeout"))
            s.player.playSound(s.player.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
        } else {
            s.player.sendMessage(LangManager.msg("lightsout.force_stop"))
            s.player.playSound(s.player.location, Sound.ENTITY_PLAYER_DEATH, 1f, 1f)
        }

        // 5초 후 IDLE 복귀
        object : BukkitRunnable() {
            override fun run() { spawnIdleBoard() }
        }.runTaskLater(plugin, 100L)
    }

    // 좌클릭으로 눌린 버튼 처리
    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        val s = session
        // 세션이 없는 경우
        if (s == null) {
            // Without a session, the clicked tile is ignored: a sneaking click starts a game and a
            // plain click only shows a hint.
            if (sneaking) {
                startGame(player)
            } else {
                player.sendMessage(LangManager.msg("lightsout.hint_start"))
            }
            return
        }

        // Only the session owner can play. Other players do not refresh the idle timer.
        if (s.player.uniqueId != player.uniqueId) {
            player.sendMessage(LangManager.msg("lightsout.playing_by_other"))
            return
        }

        // Set before the quit check, so every click by the owner resets the idle countdown.
        s.lastActionTime = System.currentTimeMillis()

        // [이탈 버튼] 5행 2열 클릭 시 게임 강제 종료
        if (r == 5 && c == 2) {
            s.board.pressBlock(plugin, r, c, s.logic)
            player.sendMessage(LangManager.msg("lightsout.quit"))
            player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
            stopGame()
            return
        }

        // 불 켜기/끄기 수행
        s.board.pressBlock(plugin, r, c, s.logic)
        // Toggles first and redraws afterwards, so the board shows the new state before the solved
        // check ends the game.
        s.logic.toggle(r, c)
        s.board.update(s.logic)

        player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1f, 1.2f)

        if (s.logic.isSolved()) {
            stopGame(clear = true)
        }
    }

    /**
     * 플레이어의 시야가 판을 향할 때 어느 버튼 위인지 반환 (PlayerInteractEvent에서 사용)
     */
    fun getBoardTile(player: Player): Pair<Int, Int>? {
        val origin = boardOrigin ?: return null
        if (player.world != origin.world) return null

        val eye = player.eyeLocation
        val dir = eye.direction

        // The board lies flat, so only a look that points down by more than a small margin can hit
        // it.
        if (dir.y >= -0.05) return null

        // t is the distance along the unit look vector to the plane 0.07 above the origin. For
        // example, an eye 1.62 above that plane with dir.y -0.5 gives t = 3.24, which lies inside
        // the 0.3 to 10 range.
        val targetY = origin.y + 0.07
        val t = (targetY - eye.y) / dir.y
        if (t < 0.3 || t > 10.0) return null

        val hitX = eye.x + dir.x * t
        val hitZ = eye.z + dir.z * t

        // Turns the world offset into board-local axes. At yaw 0, right points toward -X and
        // forward toward +Z.
        val radYaw = Math.toRadians(boardYaw.toDouble())
        val rightX   = -cos(radYaw)
        val rightZ   = -sin(radYaw)
        val forwardX = -sin(radYaw)
        val forwardZ =  cos(radYaw)

        val dx = hitX - origin.x
        val dz = hitZ - origin.z

        val localRight   = dx * rightX   + dz * rightZ
        val localForward = dx * forwardX + dz * forwardZ

        // Tile centres are STEP apart, with tile (2,2) at the origin. For example, localRight =
        // STEP and localForward = -3*STEP give col 3 and row 5.
        val col  = round(localRight   / GameLightsOutBoard.STEP + 2.0).toInt()
        val row  = round(2.0 - localForward / GameLightsOutBoard.STEP).toInt()

        // The quit tile is checked before the range test because row 5 lies outside 0..4.
        return when {
            // 이탈 버튼 (5행 2열) 검증
            row == 5 && col == 2 -> Pair(row, col)
            row !in 0..4 || col !in 0..4 -> null
            else -> Pair(row, col)
        }
    }

    private fun snapYaw(yaw: Float): Float {
        // Brings any yaw into [0, 360): for example, -100 becomes 260, which snaps to 270, and 350
        // snaps to 0.
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45f -> 0f
            n < 135f -> 90f
            n < 225f -> 180f
            n < 315f -> 270f
            else -> 0f
        }
    }

    val isBoardSet: Boolean get() = boardOrigin != null
    fun hasActiveSession(): Boolean = session != null
    val activePlayerName: String? get() = session?.player?.let { MinigamePlugin.getPlayerName(it) }
    val activeClicks: Int? get() = session?.logic?.clicks
    /**
     * With no session, null never equals a UUID, so the result is false.
     */
    fun isPlayerInActiveSession(player: Player) = session?.player?.uniqueId == player.uniqueId

    fun cleanUp() {
        timerTask?.cancel()
        timerTask = null
        session = null
        board?.remove()
        board = null
        // Releases the forced chunk in the world of boardOrigin. boardOrigin itself is kept, so
        // isBoardSet stays true.
        loadedChunkKey?.let { (cx, cz) ->
            boardOrigin?.world?.setChunkForceLoaded(cx, cz, false)
        }
        loadedChunkKey = null
    }

    /**
     * Returns false without saving for an unknown property or a bad value. The background must be
     * "#" plus 8 characters, but its characters are not checked. Booleans must be exactly true or
     * false after lowercasing, and a billboard must name a Display.Billboard constant.
     */
    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        val path = "lightsout.hologram.${property.lowercase()}"
        when (property.lowercase()) {
            "background" -> { if (!value.startsWith("#") || value.length != 9) return false; cfg.set(path, value) }
            "textshadow" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "bold" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "rotate" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "rotatepitch" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "scale" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "billboard" -> {
                val bb = value.uppercase()
                try { Display.Billboard.valueOf(bb) } catch (_: Exception) { return false }
                cfg.set(path, bb)
            }
            else -> return false
        }
        plugin.saveConfig()
        // Reloading rebuilds hologramConfig and the idle board, but spawnIdleBoard does nothing
        // while a game runs.
        loadConfig()
        return true
    }

    /**
     * Checks only when the board chunk is loaded and no game is active. If the base entity is
     * gone, the board is torn down and rebuilt from config.
     */
    fun validateBoard() {
        if (!isBoardSet) return
        if (hasActiveSession()) return
        val origin = boardOrigin ?: return
        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        if (!origin.world.isChunkLoaded(chunkX, chunkZ)) return
        val b = board ?: return
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 라이츠아웃 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            cleanUp()
            loadConfig()
        }
    }
}
