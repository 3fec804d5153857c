/*
 * Runs a single shared minesweeper board in the world: it places the board from config or from a
 * player's position, starts one game session at a time, sends in-world clicks to the game logic,
 * and ends sessions with messages, leaderboard updates and a delayed return to the idle board.
 * Board location, session, repeating timer and force-loaded chunk are shared state. cleanUp
 * releases all of it, and loadConfig builds it again. getBoardTile turns where a player is looking
 * into a row and column, which processClick then applies to the session.
 */
package com.obnenor.minigame.minesweeper

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable
import org.bukkit.scheduler.BukkitTask
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

class GameMinesweeperManager(private val plugin: MinigamePlugin) {
    private var boardOrigin: Location? = null
    private var boardYaw: Float = 0f

    private var board: GameMinesweeperBoard? = null
    private var session: GameMinesweeperSession? = null
    var timerTask: BukkitTask? = null

    private var hologramConfig: HologramConfig = HologramConfig()
    /**
     * Chunk coordinates that this manager force-loaded, kept so cleanUp can release that same
     * chunk later.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null
    val leaderboard = GameMinesweeperLeaderboard(plugin)

    fun loadConfig() {
        leaderboard.load()

        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("minesweeper.hologram"))

        // A disabled board, a missing world name or an unloaded world all leave the board unset,
        // so isBoardSet stays false and no chunk is forced.
        if (!cfg.getBoolean("minesweeper.board.enabled", false)) return
        val worldName = cfg.getString("minesweeper.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return

        val origin = Location(
            world,
            cfg.getDouble("minesweeper.board.x"),
            cfg.getDouble("minesweeper.board.y"),
            cfg.getDouble("minesweeper.board.z")
        )
        boardOrigin = origin
        boardYaw = cfg.getDouble("minesweeper.board.yaw").toFloat()

        // Block coordinates shifted right by 4 give chunk coordinates (blockX -17 becomes chunk
        // -2), and the chunk is kept loaded so the board's entities stay in the world.
        val cx = origin.blockX shr 4
        val cz = origin.blockZ shr 4
        world.setChunkForceLoaded(cx, cz, true)
        loadedChunkKey = Pair(cx, cz)

        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // Clears the old board, session and forced chunk before the new position replaces
        // boardOrigin.
        cleanUp()

        val loc = player.location
        // Yaw and pitch are zeroed on the origin because the board's facing is stored separately
        // in boardYaw as a multiple of 90.
        boardOrigin = loc.clone().apply { yaw = 0f; pitch = 0f }
        boardYaw = snapYaw(loc.yaw)

        val cfg = plugin.config
        cfg.set("minesweeper.board.world", loc.world?.name)
        cfg.set("minesweeper.board.x", loc.x)
        cfg.set("minesweeper.board.y", loc.y)
        cfg.set("minesweeper.board.z", loc.z)
        cfg.set("minesweeper.board.yaw", boardYaw.toDouble())
        cfg.set("minesweeper.board.enabled", true)
        plugin.saveConfig()

        val cx = loc.blockX shr 4
        val cz = loc.blockZ shr 4
        loc.world?.setChunkForceLoaded(cx, cz, true)
        loadedChunkKey = Pair(cx, cz)

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("minesweeper.board_set"))
    }

    private fun getAllTopEntries(): Map<MinesweeperDifficulty, List<GameMinesweeperLeaderboard.Entry>> {
        return MinesweeperDifficulty.values().associateWith { leaderboard.getTopEntries(it, 2) }
    }

    private fun spawnIdleBoard() {
        // Does nothing while a game is running, so the delayed respawn in stopGame cannot
        // overwrite a board that a new session is using.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        val newBoard = GameMinesweeperBoard(origin, boardYaw, hologramConfig)
        newBoard.spawnIdle(getAllTopEntries())
        board = newBoard
    }

    fun startGame(player: Player, difficulty: MinesweeperDifficulty = MinesweeperDifficulty.EASY) {
        if (session != null) {
            player.sendMessage(LangManager.msg("minesweeper.already_playing"))
            return
        }
        val origin = boardOrigin ?: return

        val logic = GameMinesweeperLogic(difficulty)
        val newBoard = GameMinesweeperBoard(origin, boardYaw, hologramConfig)
        
        board?.remove()
        board = newBoard
        newBoard.spawnActive(getAllTopEntries())

        newBoard.update(logic)
        session = GameMinesweeperSession(player, logic, newBoard)

        // Starts after 20 ticks and repeats every 20 ticks, so the board repaints about once a
        // second while the game is not over. It cancels itself if the session has been cleared.
        timerTask = object : BukkitRunnable() {
            override fun run() {
                val s = session ?: run { cancel(); return }
                if (!s.logic.gameOver) {
                    s.board.update(s.logic)
                }
            }
        }.runTaskTimer(plugin, 20L, 20L)

        val diffName = "${difficulty.chatColorCode}[${difficulty.displayName}]"
        player.sendMessage(LangManager.msg("minesweeper.start", "%diff%" to diffName))
        player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
    }

    fun stopGame(clear: Boolean = false, won: Boolean = false) {
        val s = session ?: return
        timerTask?.cancel()
        timerTask = null
        session = null

        // Whole seconds since the game's start time, or 0 if no start time is set. With startTime
        // 1000 and a current time of 64500 the result is 63500 / 1000 = 63.
        val elapsed = if (s.logic.startTime > 0) ((System.currentTimeMillis() - s.logic.startTime) / 1000).toInt() else 0

        if (clear) {
            // Paints the last reveal, which pressBlock's delayed repaint skips once the game is over.
            s.board.update(s.logic)
            if (won) {
                s.board.showResult(true, elapsed)
                s.player.sendMessage(LangManager.msg("minesweeper.win_cleared", "%seconds%" to elapsed.toString()))
                s.player.playSound(s.player.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f)

                // submitScore returns true when the time earns a new rank, and only in that case
                // is a record broadcast to the whole server.
                val isNewRank = leaderboard.submitScore(s.player, s.logic.difficulty, elapsed)
                s.board.updateRanking(getAllTopEntries())

                if (isNewRank) {
                    val diffStr = "${s.logic.difficulty.chatColorCode}[${s.logic.difficulty.displayName}]"
                    plugin.server.broadcast(LangManager.msgWithComponents("minesweeper.new_record",
                        mapOf("%player%" to s.player.displayName()),
                        "%diff%" to diffStr,
                        "%seconds%" to elapsed.toString()
                    ))
                }
            } else {
                // Only a loss shows every mine. A forced stop (clear = false) skips board updates
                // and results entirely.
                s.board.revealAllMines(s.logic)
                s.board.showResult(false, elapsed)
                s.player.sendMessage(LangManager.msg("minesweeper.lose_gameover"))
                s.player.playSound(s.player.location, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1f)
            }
        } else {
            s.player.sendMessage(LangManager.msg("minesweeper.force_stop"))
            s.player.playSound(s.player.location, Sound.ENTITY_PLAYER_DEATH, 1f, 1f)
        }

        // Shows the idle board again after 100 ticks, leaving the result visible for that long. If
        // a new game has started in the meantime, spawnIdleBoard returns early.
        object : BukkitRunnable() {
            override fun run() { spawnIdleBoard() }
        }.runTaskLater(plugin, 100L)
    }

    fun sendDifficultySelectionMessage(player: Player) {
        var comp = LangManager.msg("minesweeper.select_difficulty_prompt")
        MinesweeperDifficulty.values().forEachIndexed { i, diff ->
            if (i > 0) comp = comp.append(MinigamePlugin.parseColor(" &7| "))
            val dispText = "${diff.chatColorCode}[${diff.displayName}]"
            val btnComp = MinigamePlugin.parseColor(dispText)
                .clickEvent(ClickEvent.runCommand("/미니게임 지뢰찾기 start ${diff.displayName}"))
                .hoverEvent(HoverEvent.showText(LangManager.msg("minesweeper.select_difficulty_hover",
                    "%diff%" to diff.displayName,
                    "%count%" to diff.mineCount.toString()
                )))
            comp = comp.append(btnComp)
        }
        player.sendMessage(comp)
        player.playSound(player.location, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f)
    }

    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        // With no game running, a sneak-click opens the difficulty choice and a normal click only
        // shows a hint.
        val s = session ?: run {
            if (sneaking) sendDifficultySelectionMessage(player)
            else player.sendMessage(LangManager.msg("minesweeper.hint_start"))
            return
        }

        // Only the player who started the session can act on the board. Everyone else gets a
        // message.
        if (s.player.uniqueId != player.uniqueId) {
            player.sendMessage(LangManager.msg("minesweeper.playing_by_other"))
            return
        }

        if (sneaking) {
            s.logic.toggleFlag(r, c)
            s.board.update(s.logic)
            player.playSound(player.location, Sound.ITEM_ARMOR_EQUIP_LEATHER, 1f, 1.2f)
        } else {
            val hitMine = s.logic.reveal(r, c)
            s.board.pressBlock(plugin, r, c, s.logic)
            player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1f, 1.2f)

            // A mine check comes before the win check, so a reveal that hits a mine always ends as
            // a loss.
            if (hitMine) {
                stopGame(clear = true, won = false)
            } else if (s.logic.isWon) {
                stopGame(clear = true, won = true)
            }
        }
    }

    fun getBoardTile(player: Player): Pair<Int, Int>? {
        val origin = boardOrigin ?: return null
        if (player.world != origin.world) return null

        val eye = player.eyeLocation
        val dir = eye.direction
        if (dir.y >= -0.05) return null // 아래를 보고 있어야 함

        // The click plane sits 0.07 above the origin, and the hit point is where the eye ray
        // crosses that height.
        val gridY = origin.y + 0.07
        // Because the direction is a unit vector, t is the distance in blocks along the view ray.
        // Only hits between 0.3 and 10 blocks away count.
        val t = (gridY - eye.y) / dir.y
        if (t < 0.3 || t > 10.0) return null

        val hitX = eye.x + dir.x * t
        val hitZ = eye.z + dir.z * t

        // 보드 방향 기준 로컬 좌표로 변환 후 타일 인덱스 계산
        val rad = Math.toRadians(boardYaw.toDouble())
        // With boardYaw 0 this gives right = (-1, 0) and forward = (0, 1), so localRight = -dx and
        // localFwd = dz.
        val rX = -cos(rad); val rZ = -sin(rad)
        val fX = -sin(rad); val fZ = cos(rad)

        val dx = hitX - origin.x
        val dz = hitZ - origin.z

        val localRight = dx * rX + dz * rZ
        val localFwd   = dx * fX + dz * fZ

        // Tile 3 is the centre of the 7×7 grid. A hit at the origin gives row 3 and column 3, and
        // a hit one STEP forward gives row 3 - 1 = 2.
        val col = round(localRight / GameMinesweeperBoard.STEP + 3.0).toInt()
        val row = round(3.0 - localFwd / GameMinesweeperBoard.STEP).toInt()

        return if (row in 0..6 && col in 0..6) Pair(row, col) else null
    }

    private fun snapYaw(yaw: Float): Float {
        // Brings any yaw into 0 to 360 before snapping to the nearest quarter turn. For example,
        // -100 becomes 260 and snaps to 270, and 350 snaps to 0.
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45f   -> 0f
            n < 135f  -> 90f
            n < 225f  -> 180f
            n < 315f  -> 270f
            else      -> 0f
        }
    }

    fun isBoardSet(): Boolean = boardOrigin != null
    fun hasActiveSession(): Boolean = session != null
    fun getActivePlayerName(): String? = session?.player?.let { MinigamePlugin.getPlayerName(it) }
    /**
     * Returns null without a session, and 0 until the game logic sets a start time.
     */
    fun getActiveTime(): Int? = session?.let { s -> if (s.logic.startTime == 0L) 0 else ((System.currentTimeMillis() - s.logic.startTime) / 1000).toInt() }
    fun isPlayerInActiveSession(player: Player): Boolean = session?.player?.uniqueId == player.uniqueId

    /**
     * Drops the session without any messages or leaderboard entries, removes the board entities
     * and releases the forced chunk.
     */
    fun cleanUp() {
        timerTask?.cancel(); timerTask = null
        session = null
        board?.remove(); board = null

        loadedChunkKey?.let { (cx, cz) ->
            boardOrigin?.world?.setChunkForceLoaded(cx, cz, false)
        }
        loadedChunkKey = null
    }

    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        val key = property.lowercase()
        val path = "minesweeper.hologram.$key"

        when (key) {
            "background" -> {
                // Accepts only a value of exactly 9 characters beginning with '#'.
                if (!value.startsWith("#") || value.length != 9) return false
                cfg.set(path, value)
            }
            "billboard" -> {
                val up = value.uppercase()
                // Any name outside the Display.Billboard constants is rejected, and a valid value
                // is stored in upper case.
                try { Display.Billboard.valueOf(up) } catch (e: Exception) { return false }
                cfg.set(path, up)
            }
            "scale" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "rotate" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "rotatepitch" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "textshadow", "bold" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            else -> return false
        }

        plugin.saveConfig()
        // Reloading applies the new hologram settings. The board is rebuilt only when no session
        // is running, because spawnIdleBoard skips during a game.
        loadConfig()
        return true
    }
    fun validateBoard() {
        if (!isBoardSet() || hasActiveSession()) return
        val origin = boardOrigin ?: return

        // Skips the check when the board's chunk is not loaded.
        if (!origin.world.isChunkLoaded(origin.blockX shr 4, origin.blockZ shr 4)) {
            return
        }

        val b = board ?: return

        // When the board's base entity is gone, the full state is torn down and rebuilt from
        // config. This unforces the chunk and then forces it again.
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 지뢰찾기 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            cleanUp()
            loadConfig()
        }
    }
}
