package com.obnenor.minigame.baseball

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable

/**
 * Owns the single baseball board and at most one running session, which all click, timer and
 * command entry points share; a null session means the board is idle or showing a result.
 */
class GameBaseballManager(private val plugin: MinigamePlugin) {

    /**
     * A null origin means no board is placed, which startGame, getBoardTile and spawnIdleBoard all
     * check before doing anything.
     */
    private var boardOrigin: Location? = null
    private var boardYaw: Float = 0f
    private var board: GameBaseballBoard? = null
    private var session: GameBaseballSession? = null
    private var hologramConfig = HologramConfig()

    /**
     * Remembers which chunk was force-loaded so cleanUp can release exactly that chunk later.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null

    val leaderboard = GameBaseballLeaderboard(plugin)

    /**
     * Reloads the leaderboard and hologram style first, so they refresh even when the board is
     * disabled or its world is missing; those early returns leave any previous origin unchanged.
     */
    fun loadConfig() {
        leaderboard.load()
        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("baseball.hologram"))

        if (!cfg.getBoolean("baseball.board.enabled")) return

        val worldName = cfg.getString("baseball.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return
        val x = cfg.getDouble("baseball.board.x")
        val y = cfg.getDouble("baseball.board.y")
        val z = cfg.getDouble("baseball.board.z")
        val yaw = cfg.getDouble("baseball.board.yaw").toFloat()

        val loc = Location(world, x, y, z)
        boardOrigin = loc
        boardYaw = yaw

        // Arithmetic shift by 4 turns a block coordinate into a chunk coordinate and floors
        // negatives, e.g. block 17 gives chunk 1 and block -1 gives chunk -1.
        val chunkX = loc.blockX shr 4
        val chunkZ = loc.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ

        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // Runs cleanUp first, so a running game ends with no result or score and the old chunk is
        // released before the new spot is used.
        cleanUp()

        val loc = player.location
        // Rotation is cleared on the stored origin; orientation lives only in boardYaw, snapped to
        // a multiple of 90 degrees.
        val pos = loc.clone().apply { yaw = 0f; pitch = 0f }
        boardOrigin = pos
        boardYaw = snapYaw(loc.yaw)

        val cfg = plugin.config
        cfg.set("baseball.board.world", loc.world?.name)
        cfg.set("baseball.board.x", loc.x)
        cfg.set("baseball.board.y", loc.y)
        cfg.set("baseball.board.z", loc.z)
        cfg.set("baseball.board.yaw", boardYaw.toDouble())
        cfg.set("baseball.board.enabled", true)
        plugin.saveConfig()

        val chunkX = pos.blockX shr 4
        val chunkZ = pos.blockZ shr 4
        pos.world?.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("baseball.board_set"))
    }

    private fun spawnIdleBoard() {
        // The guard matters because stopGame schedules this call ten seconds ahead; if a new game
        // starts in between, the active board is not replaced.
        if (session != null) return
        val pos = boardOrigin ?: return
        board?.remove()
        val b = GameBaseballBoard(pos, boardYaw, hologramConfig)
        b.spawnIdle(leaderboard.getTopEntries())
        board = b
    }

    fun startGame(player: Player) {
        if (session != null) {
            player.sendMessage(LangManager.msg("baseball.already_playing"))
            return
        }
        val pos = boardOrigin
        if (pos == null) {
            player.sendMessage(LangManager.msg("baseball.board_not_set"))
            return
        }

        val logic = GameBaseballLogic()
        val b = GameBaseballBoard(pos, boardYaw, hologramConfig)
        board?.remove()
        board = b

        val s = GameBaseballSession(player, logic, b)
        b.spawnActive(logic, s.secondsRemaining, leaderboard.getTopEntries())

        // Ticks once a second after a one-second delay and reads the shared session rather than s,
        // so the task cancels itself once the session is cleared elsewhere.
        s.timerTask = object : BukkitRunnable() {
            override fun run() {
                val cur = session ?: run { cancel(); return }
                cur.secondsRemaining -= 1
                if (cur.secondsRemaining <= 0) {
                    cancel()
                    stopGame(timeout = true)
                } else {
                    cur.board.update(cur.logic, cur.secondsRemaining)
                }
            }
        }.runTaskTimer(plugin, 20L, 20L)

        session = s
        player.sendMessage(LangManager.msg("baseball.start"))
        player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f)
    }

    fun stopGame(requester: Player? = null, timeout: Boolean = false) {
        // Without a session, only a caller who passed a requester is told there is no game;
        // timeout and internal calls stay silent.
        val s = session ?: run {
            requester?.sendMessage(LangManager.msg("baseball.no_active_game"))
            return
        }
        // The timer is stopped and the session cleared before the outcome is shown, so later ticks
        // and clicks already see no game.
        s.timerTask?.cancel()
        session = null

        // Joins the secret digits without separators, e.g. 4, 0, 7 becomes "407".
        val secretStr = s.logic.secret.joinToString("")

        if (timeout) {
            s.board.showResult(won = false, secretStr = secretStr)
            s.player.sendMessage(LangManager.msg("baseball.timeout", "%secret%" to secretStr))
            s.player.playSound(s.player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
        } else if (s.logic.won) {
            s.board.showResult(won = true, secretStr = secretStr)

            // The default covers a missing key, and the elvis fallback also covers a null value.
            val successMsgRaw = plugin.config.getString("baseball.messages.success", "&a[야구] 축하합니다! &e%attempts%회&a 만에 맞추셨습니다!") ?: "&a[야구] 축하합니다! &e%attempts%회&a 만에 맞추셨습니다!"
            val formattedMsg = successMsgRaw
                .replace("%player%", MinigamePlugin.getPlayerNameAmpersand(s.player))
                .replace("%attempts%", s.logic.attemptsCount.toString())
            s.player.sendMessage(MinigamePlugin.parseColor(formattedMsg))
            s.player.playSound(s.player.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f)

            // submitScore reports whether this run set a new record; the ranking on the result
            // board refreshes either way.
            val isNewRecord = leaderboard.submitScore(s.player, s.logic.attemptsCount)
            s.board.updateRanking(leaderboard.getTopEntries())

            if (isNewRecord) {
                plugin.server.broadcast(LangManager.msgWithComponents(
                    "baseball.new_record",
                    mapOf("%player%" to s.player.displayName()),
                    "%count%" to s.logic.attemptsCount.toString()
                ))
            }

            // Rewards are keyed by attempt count, so a win in 5 attempts reads baseball.rewards.5;
            // a missing or blank entry runs nothing, and any command runs as the console.
            val cmdTemplate = plugin.config.getString("baseball.rewards.${s.logic.attemptsCount}")
            if (!cmdTemplate.isNullOrBlank()) {
                val targetName = s.player.name
                val cmd = cmdTemplate.replace("%player%", targetName)
                plugin.server.dispatchCommand(plugin.server.consoleSender, cmd)
            }
        } else {
            s.board.showResult(won = false, secretStr = secretStr)
            s.player.sendMessage(LangManager.msg("baseball.game_over_lost", "%secret%" to secretStr))
            s.player.playSound(s.player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
        }

        // After 200 ticks, ten seconds, the result view is replaced by the idle board.
        object : BukkitRunnable() {
            override fun run() { spawnIdleBoard() }
        }.runTaskLater(plugin, 200L)
    }

    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        val s = session
        // With no game running, a sneaking click starts one and a plain click only shows a hint.
        if (s == null) {
            if (sneaking) {
                startGame(player)
            } else {
                player.sendMessage(LangManager.msg("baseball.hint_start"))
            }
            return
        }

        if (s.player.uniqueId != player.uniqueId) {
            player.sendMessage(LangManager.msgWithComponents("baseball.playing_by_other", mapOf("%player%" to s.player.displayName())))
            return
        }
        // Cell bounds are checked only after the start and ownership checks, so invalid cells
        // still trigger those messages.
        if (r !in 0..3 || c !in 0..2) return

        // The press animation plays for every valid key, whatever the logic then returns.
        s.board.pressButton(r, c, plugin)

        // Bottom row: delete, 0, submit; rows 0..2 hold digits 1..9
        if (r == 3 && c == 0) {
            val res = s.logic.deleteDigit()
            if (res == GameBaseballLogic.InputResult.Deleted) {
                player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_OFF, 1.0f, 0.8f)
            } else {
                player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
            }
        } else if (r == 3 && c == 2) {
            val res = s.logic.submitGuess()
            if (res == GameBaseballLogic.InputResult.SubmitSuccess) {
                player.playSound(player.location, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f)
                // The return skips the final board update, so the result view drawn by stopGame is
                // not overwritten.
                if (s.logic.gameOver) {
                    stopGame()
                    return
                }
            } else {
                player.sendMessage(LangManager.msg("baseball.submit_incomplete"))
                player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
            }
        } else {
            // Rows 0 to 2 map to digits by r*3+c+1, e.g. row 1, column 2 gives 6.
            val digit = if (r == 3 && c == 1) 0 else r * 3 + c + 1
            val res = s.logic.inputDigit(digit)
            when (res) {
                GameBaseballLogic.InputResult.Added -> {
                    player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1.0f, 1.2f)
                }
                GameBaseballLogic.InputResult.Duplicate -> {
                    player.sendMessage(LangManager.msg("baseball.duplicate_digit"))
                    player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
                }
                else -> {
                    player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
                }
            }
        }

        s.board.update(s.logic, s.secondsRemaining)
    }

    // Intersects the player's view ray with the horizontal board plane and maps the hit to a keypad cell
    fun getBoardTile(player: Player): Pair<Int, Int>? {
        val pos = boardOrigin ?: return null
        if (player.world != pos.world) return null

        val eye = player.eyeLocation
        val dir = eye.direction
        // Level or upward views never meet the plane below the eye, and nearly level ones would
        // meet it far away.
        if (dir.y >= -0.05) return null

        // The plane sits 0.07 above the origin.
        val boardY = pos.y + 0.07
        // Distance along the ray to the plane, e.g. eye 1.55 above it with dir.y -0.5 gives t =
        // 3.1, accepted only between 0.3 and 10.
        val t = (boardY - eye.y) / dir.y
        if (t < 0.3 || t > 10.0) return null

        val hitX = eye.x + t * dir.x
        val hitZ = eye.z + t * dir.z

        // Builds the board's right and forward axes from its yaw; at yaw 0 right is (-1, 0) and
        // forward is (0, 1) in x, z.
        val rad = Math.toRadians(boardYaw.toDouble())
        val rx = -cos(rad)
        val rz = -sin(rad)
        val fx = -sin(rad)
        val fz = cos(rad)

        val dx = hitX - pos.x
        val dz = hitZ - pos.z
        // Projects the hit offset onto those axes to get board-local coordinates.
        val localRight = dx * rx + dz * rz
        val localFwd = dx * fx + dz * fz

        // Column 1 is centred on the origin, and the origin lies between rows 1 and 2, with rows
        // further forward getting smaller numbers, e.g. localFwd = 1.5*STEP gives row 0 and
        // localRight = -STEP gives column 0.
        val c = round(localRight / GameBaseballBoard.STEP + 1.0).toInt()
        val r = round(1.5 - localFwd / GameBaseballBoard.STEP).toInt()

        if (r !in 0..3 || c !in 0..2) return null
        return r to c
    }

    private fun snapYaw(yaw: Float): Float {
        // Brings any yaw into 0 to 360, e.g. -100 becomes 260, which snaps to 270, while 350 wraps
        // to 0.
        val y = ((yaw % 360) + 360) % 360
        return when {
            y < 45f -> 0f
            y < 135f -> 90f
            y < 225f -> 180f
            y < 315f -> 270f
            else -> 0f
        }
    }

    fun isBoardSet(): Boolean = boardOrigin != null
    fun hasActiveSession(): Boolean = session != null
    fun getActivePlayerName(): String? = session?.player?.name
    fun getActiveScore(): Int? = session?.logic?.attemptsCount

    /**
     * Ends any session silently with no result or score, removes the board entities and releases
     * the forced chunk, but keeps the origin so the board can be rebuilt.
     */
    fun cleanUp() {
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
        val p = property.lowercase()
        val key = "baseball.hologram.$p"

        when (p) {
            "background" -> if (!value.startsWith("#") || value.length != 9) return false else cfg.set(key, value)
            "billboard"  -> {
                val v = value.uppercase()
                // valueOf throws for any name that is not a Billboard constant, which rejects the
                // value.
                try { Display.Billboard.valueOf(v) } catch (_: Exception) { return false }
                cfg.set(key, v)
            }
            "textshadow", "bold" -> {
                // Strict parsing accepts only true and false, so "TRUE" passes after lowercasing
                // but "yes" or "1" are rejected.
                val bool = value.lowercase().toBooleanStrictOrNull() ?: return false
                cfg.set(key, bool)
            }
            "scale", "rotate", "rotatepitch" -> {
                val float = value.toFloatOrNull() ?: return false
                cfg.set(key, float)
            }
            else -> return false
        }

        plugin.saveConfig()
        // Reloading applies the new style at once by rebuilding the idle board; during a game
        // spawnIdleBoard skips, so the change shows on the next idle board.
        loadConfig()
        return true
    }

    /**
     * Repairs only an idle board whose chunk is loaded, rebuilding it from config when its base
     * entity is gone; if the config has the board disabled, loadConfig respawns nothing.
     */
    fun validateBoard() {
        if (!isBoardSet()) return
        if (hasActiveSession()) return

        val pos = boardOrigin ?: return
        if (!pos.world.isChunkLoaded(pos.blockX shr 4, pos.blockZ shr 4)) return

        val b = board ?: return
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 야구게임 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            cleanUp()
            loadConfig()
        }
    }
}
