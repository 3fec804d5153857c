/*
 * Runs one two-player Gomoku game on a board placed in the world. It reads or stores the board
 * position in the plugin config, keeps the board's chunk force-loaded, and switches a GomokuBoard
 * between an idle display and an active one. A sneaking click in processClick queues a first
 * player, and a second sneaker is paired with them through startGame, which starts a turn timer
 * that ticks once per second. Moves go through GomokuLogic.placeStone, and a finished game, a
 * timeout or giveUp all end in stopGame, which reports the result and later restores the idle
 * board. The shared state is session, board and waitingPlayer, and a non-null session means a game
 * is running.
 */
package com.obnenor.minigame.gomoku

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import java.util.Random
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable

class GomokuManager(private val plugin: MinigamePlugin) {

    /**
     * The board's anchor in the world. It is null until loadConfig finds an enabled board or
     * setBoardLocation runs, and spawning, startGame and getBoardTile all stop early without it.
     */
    private var boardOrigin: Location? = null
    /**
     * setBoardLocation snaps this to a multiple of 90, while loadConfig takes the stored value as
     * it is.
     */
    private var boardYaw: Float = 0f
    private var board: GomokuBoard? = null
    private var session: GomokuSession? = null
    private var hologramConfig = HologramConfig()
    /**
     * The chunk force-loaded for the board, kept so that cleanUp can release that same chunk.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null
    val leaderboard = GomokuLeaderboard(plugin)
    /**
     * At most one queued player waits for an opponent. The slot is cleared when a game starts from
     * the queue, in leaveQueue and in cleanUp.
     */
    private var waitingPlayer: Player? = null

    /**
     * Leaderboard and hologram settings always reload. The board part stops silently if the board
     * is disabled, the world name is missing or that world isn't loaded, and in that case
     * boardOrigin keeps its earlier value.
     */
    fun loadConfig() {
        leaderboard.load()
        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("gomoku.hologram"))
        if (!cfg.getBoolean("gomoku.board.enabled", false)) return
        val worldName = cfg.getString("gomoku.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return
        boardOrigin = Location(world, cfg.getDouble("gomoku.board.x"), cfg.getDouble("gomoku.board.y"), cfg.getDouble("gomoku.board.z"))
        boardYaw = cfg.getDouble("gomoku.board.yaw").toFloat()
        // An arithmetic shift by 4 turns a block coordinate into its chunk coordinate and floors
        // negatives, so block x -17 gives chunk -2.
        val chunkX = boardOrigin!!.blockX shr 4
        val chunkZ = boardOrigin!!.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ
        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // cleanUp runs first, so moving the board ends any running game without a result, empties
        // the queue and releases the old chunk.
        cleanUp()
        val loc = player.location
        // The origin keeps the player's position but has zero yaw and pitch, because the facing is
        // held separately in boardYaw.
        val origin = loc.clone(); origin.yaw = 0f; origin.pitch = 0f
        boardOrigin = origin
        boardYaw = snapYaw(loc.yaw)
        val cfg = plugin.config
        // These keys are the ones loadConfig reads back, so the board returns after a restart; the
        // yaw is saved already snapped.
        cfg.set("gomoku.board.world", loc.world?.name)
        cfg.set("gomoku.board.x", loc.x)
        cfg.set("gomoku.board.y", loc.y)
        cfg.set("gomoku.board.z", loc.z)
        cfg.set("gomoku.board.yaw", boardYaw.toDouble())
        cfg.set("gomoku.board.enabled", true)
        plugin.saveConfig()
        val chunkX = origin.blockX shr 4; val chunkZ = origin.blockZ shr 4
        origin.world?.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = chunkX to chunkZ
        spawnIdleBoard()
        player.sendMessage(LangManager.msg("gomoku.board_set"))
    }

    private fun spawnIdleBoard() {
        // Nothing happens while a game runs, so the delayed call from stopGame cannot replace the
        // board of a game that started within those 10 seconds.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        board = GomokuBoard(origin, boardYaw, hologramConfig).also {
            it.spawnIdle(leaderboard.getTopEntries())
            // The idle board also shows the queued player's display name, or null when nobody is
            // waiting.
            it.updateWaitingStatus(waitingPlayer?.let { p -> LegacyComponentSerializer.legacySection().serialize(p.displayName()) })
        }
    }

    fun startGame(player1: Player, player2: Player) {
        if (session != null) { player1.sendMessage(LangManager.msg("gomoku.already_playing")); return }
        val origin = boardOrigin ?: run { player1.sendMessage(LangManager.msg("gomoku.board_not_set")); return }
        val logic = GomokuLogic()
        val newBoard = GomokuBoard(origin, boardYaw, hologramConfig)
        // The old board entities are removed before the new board becomes current, and the session
        // holds the same new board.
        board?.remove(); board = newBoard
        // Colors are random, so player1 is not always black.
        val isP1Black = Random().nextBoolean()
        val pBlack = if (isP1Black) player1 else player2
        val pWhite = if (isP1Black) player2 else player1
        session = GomokuSession(pBlack, pWhite, logic, newBoard)
        val pBlackName = LegacyComponentSerializer.legacySection().serialize(pBlack.displayName())
        val pWhiteName = LegacyComponentSerializer.legacySection().serialize(pWhite.displayName())
        newBoard.spawnActive(pBlackName, pWhiteName, session!!.secondsRemaining, leaderboard.getTopEntries())
        // Once per second: count down the turn timer; the player whose turn runs out loses
        session!!.timerTask = object : BukkitRunnable() {
            override fun run() {
                // If stopGame or cleanUp has already cleared the session, the task cancels itself
                // on its next tick.
                val s = session ?: return cancel()
                // When the count reaches zero the side to move loses; with BLACK on turn, WHITE is
                // passed as the override winner together with timeout = true.
                s.secondsRemaining--
                if (s.secondsRemaining <= 0) { cancel(); stopGame(timeout = true, winnerTypeOverride = if (s.logic.currentTurn == GomokuLogic.BLACK) GomokuLogic.WHITE else GomokuLogic.BLACK) }
                else s.board.update(s.logic, s.secondsRemaining, pBlackName, pWhiteName)
            }
        }.runTaskTimer(plugin, 20L, 20L)
        pBlack.sendMessage(LangManager.msg("gomoku.start_black")); pBlack.playSound(pBlack.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
        pWhite.sendMessage(LangManager.msg("gomoku.start_white")); pWhite.playSound(pWhite.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
    }

    fun stopGame(timeout: Boolean = false, winnerTypeOverride: Int? = null) {
        val s = session ?: return
        // The session is cleared first, so a repeated call returns at once and spawnIdleBoard is
        // no longer blocked.
        s.timerTask?.cancel(); session = null
        // An override from a timeout or giveUp wins over the winner stored in the logic.
        val winnerType = winnerTypeOverride ?: s.logic.winner

        val p1Name = LegacyComponentSerializer.legacySection().serialize(s.playerBlack.displayName())
        val p2Name = LegacyComponentSerializer.legacySection().serialize(s.playerWhite.displayName())
        // Any value besides BLACK or WHITE is shown with the no-winner text.
        val winnerName = when (winnerType) { GomokuLogic.BLACK -> p1Name; GomokuLogic.WHITE -> p2Name; else -> LangManager.raw("gomoku.no_winner") }

        s.board.showResult(winnerType, winnerName, p1Name, p2Name)

        // EMPTY counts as a draw. Otherwise only the winner is credited on the leaderboard, and a
        // winner that is not BLACK takes the WHITE branch.
        if (winnerType != GomokuLogic.EMPTY) {
            if (winnerType == GomokuLogic.BLACK) {
                s.playerBlack.sendMessage(LangManager.msg(if (timeout) "gomoku.win_timeout" else "gomoku.win"))
                s.playerBlack.playSound(s.playerBlack.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f)
                leaderboard.submitWin(s.playerBlack)
                s.playerWhite.sendMessage(LangManager.msg(if (timeout) "gomoku.lose_timeout" else "gomoku.lose"))
                s.playerWhite.playSound(s.playerWhite.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
            } else {
                s.playerWhite.sendMessage(LangManager.msg(if (timeout) "gomoku.win_timeout" else "gomoku.win"))
                s.playerWhite.playSound(s.playerWhite.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f)
                leaderboard.submitWin(s.playerWhite)
                s.playerBlack.sendMessage(LangManager.msg(if (timeout) "gomoku.lose_timeout" else "gomoku.lose"))
                s.playerBlack.playSound(s.playerBlack.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
            }
        } else { s.playerBlack.sendMessage(LangManager.msg("gomoku.draw")); s.playerWhite.sendMessage(LangManager.msg("gomoku.draw")) }

        // Show the result for 10 seconds before returning to the idle board
        object : BukkitRunnable() { override fun run() { spawnIdleBoard() } }.runTaskLater(plugin, 200L)
    }

    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        // With no session, only sneaking clicks count. The first sneaker is queued, the same
        // player sneaking again leaves the queue, and a different sneaker starts a game against
        // the queued player after the queue slot is cleared.
        val s = session ?: run {
            if (sneaking) {
                if (waitingPlayer == player) {
                    waitingPlayer = null; board?.updateWaitingStatus(null)
                    player.sendMessage(LangManager.msg("gomoku.waiting_cancel")); player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_OFF, 1f, 0.8f)
                } else if (waitingPlayer == null) {
                    waitingPlayer = player; board?.updateWaitingStatus(LegacyComponentSerializer.legacySection().serialize(player.displayName()))
                    player.sendMessage(LangManager.msg("gomoku.waiting_register")); player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1f, 1.2f)
                } else startGame(waitingPlayer!!, player.also { waitingPlayer = null })
            } else player.sendMessage(LangManager.msg("gomoku.hint_start"))
            return
        }
        // The player on turn comes from logic.currentTurn and is compared by uniqueId, so the
        // wrong player cannot move for the other.
        val currentTurnPlayer = if (s.logic.currentTurn == GomokuLogic.BLACK) s.playerBlack else s.playerWhite
        if (currentTurnPlayer.uniqueId != player.uniqueId) { player.sendMessage(LangManager.msg("gomoku.not_your_turn")); return }
        val success = s.logic.placeStone(r, c)
        if (!success) {
            // A non-null lastForbiddenType picks a message for the rule that was broken; otherwise
            // the generic invalid-tile message is sent.
            val forb = s.logic.lastForbiddenType
            if (forb != null) {
                val warnKey = when (forb) {
                    GomokuLogic.ForbiddenType.THREE_THREE -> "gomoku.forbidden_three_three"
                    GomokuLogic.ForbiddenType.FOUR_FOUR -> "gomoku.forbidden_four_four"
                    GomokuLogic.ForbiddenType.OVERLINE -> "gomoku.forbidden_overline"
                }
                player.sendMessage(LangManager.msg(warnKey))
            } else player.sendMessage(LangManager.msg("gomoku.invalid_tile"))
            player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 0.8f, 1f)
            return
        }
        // gridLoc is private on GomokuBoard, so it is reached via reflection
        val m = s.board.javaClass.getDeclaredMethod("gridLoc", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType).apply { isAccessible = true }
        // The world position of the cell is used only to play the placement sound where the stone
        // lands.
        val loc = m.invoke(s.board, r, c) as Location
        player.world.playSound(loc, Sound.BLOCK_WOOD_PLACE, 1f, 1.1f)
        // Each successful move resets the turn timer to 30 seconds for the next player.
        s.secondsRemaining = 30
        val p1Name = LegacyComponentSerializer.legacySection().serialize(s.playerBlack.displayName())
        val p2Name = LegacyComponentSerializer.legacySection().serialize(s.playerWhite.displayName())
        s.board.update(s.logic, s.secondsRemaining, p1Name, p2Name)
        // No override is passed here, so stopGame takes the winner from logic.winner.
        if (s.logic.isGameOver) stopGame()
    }

    /** Takes a player who leaves off the queue, so no game starts against them. */
    fun leaveQueue(player: Player) {
        if (waitingPlayer?.uniqueId != player.uniqueId) return
        waitingPlayer = null; board?.updateWaitingStatus(null)
    }

    fun giveUp(player: Player) {
        // The opponent of the player who gives up is named winner, and the broadcast follows after
        // the result has been handled.
        val s = session ?: return
        if (!isPlayerInSession(player)) return
        stopGame(winnerTypeOverride = if (s.playerBlack.uniqueId == player.uniqueId) GomokuLogic.WHITE else GomokuLogic.BLACK)
        plugin.server.broadcast(LangManager.msgWithComponents("gomoku.give_up_broadcast", mapOf("%player%" to player.displayName())))
    }

    fun isBoardSet() = boardOrigin != null
    fun hasActiveSession() = session != null

    /**
     * Unlike stopGame, this shows no result, changes no leaderboard and spawns no idle board. It
     * also releases the force-loaded chunk.
     */
    fun cleanUp() {
        session?.timerTask?.cancel(); session = null
        board?.remove(); board = null; waitingPlayer = null
        loadedChunkKey?.let { (cx, cz) -> boardOrigin?.world?.setChunkForceLoaded(cx, cz, false) }
        loadedChunkKey = null
    }

    private fun snapYaw(yaw: Float): Float {
        // The yaw is first normalised into 0 to 360 and then snapped to the nearest quarter turn.
        // For example, -100 gives 260, which becomes 270, and anything from 315 up wraps to 0.
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45f -> 0f
            n < 135f -> 90f
            n < 225f -> 180f
            n < 315f -> 270f
            else -> 0f
        }
    }

    fun getActivePlayerNames(): Pair<String, String>? {
        val s = session ?: return null
        // These are plain player names, not the display names used on the board.
        return s.playerBlack.name to s.playerWhite.name
    }

    fun isPlayerInSession(player: Player): Boolean {
        val s = session ?: return false
        return s.playerBlack.uniqueId == player.uniqueId || s.playerWhite.uniqueId == player.uniqueId
    }

    // Casts the player's line of sight onto the board plane and maps the hit point to a 15x15 grid cell
    fun getBoardTile(player: Player): Pair<Int, Int>? {
        val origin = boardOrigin ?: return null
        if (player.world != origin.world) return null
        val eye = player.eyeLocation
        val dir = eye.direction
        // The player must look down more steeply than a small threshold; otherwise the ray misses
        // the plane or runs almost parallel to it.
        if (dir.y >= -0.05) return null
        // The target plane sits 0.05 above the origin, and t is the distance along the look
        // direction to that plane.
        val targetY = origin.y + 0.05
        val t = (targetY - eye.y) / dir.y
        // Hits closer than 0.3 or farther than 10 along the ray are ignored.
        if (t < 0.3 || t > 10.0) return null
        val hitX = eye.x + dir.x * t
        val hitZ = eye.z + dir.z * t
        val rad = Math.toRadians(boardYaw.toDouble())
        // These are the board's right and forward unit vectors for its yaw; at yaw 0, right is
        // (-1, 0) and forward is (0, 1) in x and z.
        val rX = -cos(rad); val rZ = -sin(rad)
        val fX = -sin(rad); val fZ = cos(rad)
        val dx = hitX - origin.x; val dz = hitZ - origin.z
        val localRight = dx * rX + dz * rZ; val localFwd = dx * fX + dz * fZ
        // The origin is cell (7, 7). Columns grow to the right and rows shrink going forward, so a
        // hit 2 STEP right and 1 STEP forward gives c = 9 and r = 6.
        val c = round(localRight / GomokuBoard.STEP + 7.0).toInt()
        val r = round(7.0 - localFwd / GomokuBoard.STEP).toInt()
        // Results outside 0..14 on either axis return null.
        return if (r in 0..14 && c in 0..14) r to c else null
    }

    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        val path = "gomoku.hologram.${property.lowercase()}"
        // An unknown property or an unparseable value returns false before anything is saved.
        when (property.lowercase()) {
            "scale" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "billboard" -> {
                val upper = value.uppercase()
                // valueOf throws for any name that is not a Display.Billboard constant, and that
                // case is rejected.
                try { Display.Billboard.valueOf(upper) } catch (e: Exception) { return false }
                cfg.set(path, upper)
            }
            "background" -> {
                // Only the leading '#' and a total length of 9 are checked here.
                if (!value.startsWith("#") || value.length != 9) return false
                cfg.set(path, value)
            }
            "textshadow" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "bold" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "rotate" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "rotatepitch" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            else -> return false
        }
        // loadConfig reapplies the hologram settings and respawns the idle board; it leaves the
        // board alone during a game.
        plugin.saveConfig(); loadConfig(); return true
    }

    fun validateBoard() {
        // Only an idle board whose chunk is loaded is checked, because entities in an unloaded
        // chunk would look missing.
        if (!isBoardSet() || hasActiveSession()) return
        val origin = boardOrigin ?: return
        if (!origin.world.isChunkLoaded(origin.blockX shr 4, origin.blockZ shr 4)) return

        val b = board ?: return
        // When the base entity is dead, the whole board is rebuilt from the config by cleanUp and
        // then loadConfig, which also empties the queue.
        if (b.isBaseDead) {
            plugin.logger.warning("[hanMinigame] 오목 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            cleanUp()
            loadConfig()
        }
    }
}
