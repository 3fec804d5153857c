/*
 * Runs a single chess board placed in the world. It takes the board's position and facing from
 * plugin config or from a player's location, keeps that chunk force-loaded, and shows an idle
 * board with the leaderboard while no game runs. Sneak-clicks on the idle board fill a one-slot
 * queue, and a second player starts a session with random colours, a fresh ChessLogic and a fresh
 * ChessBoard. During a game, clicks go through processClick and a once-a-second timer runs the
 * turn clock. stopGame clears the session, reports the result, records the winner and brings the
 * idle board back ten seconds later.
 */
package com.obnenor.minigame.chess

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

class ChessManager(private val plugin: MinigamePlugin) {

    /**
     * Null until loadConfig finds an enabled board or setBoardLocation runs; isBoardSet,
     * getBoardTile and spawnIdleBoard all depend on it.
     */
    private var boardOrigin: Location? = null
    /**
     * Facing in degrees; setBoardLocation snaps it to 0, 90, 180 or 270, while loadConfig uses the
     * stored value as it is.
     */
    private var boardYaw: Float = 0f
    /**
     * The entities on screen now; spawnIdleBoard and startGame remove the previous board before
     * this one is replaced.
     */
    private var board: ChessBoard? = null
    /**
     * Non-null exactly while a game is running; stopGame and cleanUp set it back to null.
     */
    private var session: ChessSession? = null
    private var hologramConfig = HologramConfig()
    /**
     * Chunk coordinates that were force-loaded for the board, kept so cleanUp can release the same
     * chunk.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null

    val leaderboard = ChessLeaderboard(plugin)
    /**
     * A single queue slot; a second sneak-click by another player starts a game instead of
     * queuing.
     */
    private var waitingPlayer: Player? = null

    /**
     * The leaderboard and hologram settings load before the enabled check, so they refresh even
     * when no board is placed; a missing world returns silently and leaves the board state
     * untouched.
     */
    fun loadConfig() {
        leaderboard.load()
        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("chess.hologram"))

        if (!cfg.getBoolean("chess.board.enabled", false)) return
        val worldName = cfg.getString("chess.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return

        val origin = Location(world,
            cfg.getDouble("chess.board.x"),
            cfg.getDouble("chess.board.y"),
            cfg.getDouble("chess.board.z")
        )
        boardOrigin = origin
        boardYaw = cfg.getDouble("chess.board.yaw").toFloat()

        // An arithmetic shift turns block coordinates into chunk coordinates, rounding down, so
        // blockX -17 becomes chunk -2.
        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = Pair(chunkX, chunkZ)

        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // Ends any running game without a result, releases the old chunk and empties the queue
        // before the board moves.
        cleanUp()

        val loc = player.location
        // The copy is stored with yaw and pitch zeroed; the facing lives only in boardYaw.
        val origin = loc.clone().apply { yaw = 0f; pitch = 0f }
        boardOrigin = origin
        // For example, a player yaw of -100 normalises to 260 and snaps to 270.
        boardYaw = snapYaw(loc.yaw)

        val cfg = plugin.config
        cfg.set("chess.board.world", loc.world?.name)
        cfg.set("chess.board.x", loc.x)
        cfg.set("chess.board.y", loc.y)
        cfg.set("chess.board.z", loc.z)
        cfg.set("chess.board.yaw", boardYaw.toDouble())
        cfg.set("chess.board.enabled", true)
        plugin.saveConfig()

        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        origin.world?.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = Pair(chunkX, chunkZ)

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("chess.board_set"))
    }

    /**
     * Does nothing while a session exists, so the delayed call from stopGame cannot replace a game
     * that started within those ten seconds.
     */
    private fun spawnIdleBoard() {
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        val newBoard = ChessBoard(origin, boardYaw, hologramConfig)
        newBoard.spawnIdle(rankEntries = leaderboard.topEntries)
        // Shows the queued player's name on the fresh idle board, so a respawn keeps the queue
        // visible.
        newBoard.updateWaitingStatus(if (waitingPlayer != null) {
            waitingPlayer!!.displayName().let { LegacyComponentSerializer.legacySection().serialize(it) }
        } else null)
        board = newBoard
    }

    fun startGame(player1: Player, player2: Player) {
        if (session != null) {
            player1.sendMessage(LangManager.msg("chess.already_playing"))
            return
        }
        val origin = boardOrigin ?: run {
            player1.sendMessage(LangManager.msg("chess.board_not_set"))
            return
        }

        val logic = ChessLogic()
        val newBoard = ChessBoard(origin, boardYaw, hologramConfig)
        // The old board is removed only after the new one is built, and before spawnActive puts
        // the new entities in place.
        board?.remove()
        board = newBoard

        // Colours are a 50/50 coin flip, so the player who queued first is not always White.
        val isP1White = Random().nextBoolean()
        val pWhite = if (isP1White) player1 else player2
        val pBlack = if (isP1White) player2 else player1

        val activeSession = ChessSession(pWhite, pBlack, logic, newBoard)
        session = activeSession

        val pWhiteName = LegacyComponentSerializer.legacySection().serialize(pWhite.displayName())
        val pBlackName = LegacyComponentSerializer.legacySection().serialize(pBlack.displayName())
        newBoard.spawnActive(pWhiteName, pBlackName, activeSession.secondsRemaining, leaderboard.topEntries)
        // Draws the starting position with no tile selected.
        newBoard.update(logic, activeSession.secondsRemaining, pWhiteName, pBlackName, null, null)

        // Per-second turn clock; when it runs out, the player to move loses
        activeSession.timerTask = object : BukkitRunnable() {
            override fun run() {
                // Cancels itself if the game already ended another way; the names were captured
                // when the game started, so later name changes do not show here.
                val s = session ?: run { cancel(); return }
                // The decrement runs before the check, so after a move resets the clock to 30, the
                // 30th tick afterwards ends the game.
                s.secondsRemaining--
                if (s.secondsRemaining <= 0) {
                    cancel()
                    // The side whose turn it is when the clock reaches zero loses.
                    val loserColor = s.logic.currentTurn
                    val winnerColor = if (loserColor == PieceColor.WHITE) PieceColor.BLACK else PieceColor.WHITE
                    stopGame(timeout = true, winnerColorOverride = winnerColor)
                } else {
                    s.board.update(s.logic, s.secondsRemaining, pWhiteName, pBlackName, s.selectedRow, s.selectedCol)
                }
            }
        }.runTaskTimer(plugin, 20L, 20L)

        pWhite.sendMessage(LangManager.msg("chess.start_white"))
        pWhite.playSound(pWhite.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
        pBlack.sendMessage(LangManager.msg("chess.start_black"))
        pBlack.playSound(pBlack.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
    }

    fun stopGame(timeout: Boolean = false, winnerColorOverride: PieceColor? = null) {
        val s = session ?: return
        // The timer is cancelled and the session cleared first, so a second stopGame call returns
        // at once and processClick treats the board as idle.
        s.timerTask?.cancel()
        session = null

        // The override carries timeout and give-up results; otherwise ChessLogic decides, and NONE
        // falls through to the draw label below.
        val winner = winnerColorOverride ?: s.logic.getWinner()
        val pWhiteName = LegacyComponentSerializer.legacySection().serialize(s.playerWhite.displayName())
        val pBlackName = LegacyComponentSerializer.legacySection().serialize(s.playerBlack.displayName())
        val winnerName = when (winner) {
            PieceColor.WHITE -> pWhiteName
            PieceColor.BLACK -> pBlackName
            else -> LangManager.raw("chess.none_label")
        }

        s.board.showResult(winner, winnerName, pWhiteName, pBlackName)

        // Only the winner goes to the leaderboard; draws and losses are not submitted.
        if (winner != PieceColor.NONE) {
            if (winner == PieceColor.WHITE) {
                val winMsg = if (timeout) "chess.win_timeout" else "chess.win_normal"
                s.playerWhite.sendMessage(LangManager.msg(winMsg))
                s.playerWhite.playSound(s.playerWhite.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f)
                leaderboard.submitWin(s.playerWhite)
                val loseMsg = if (timeout) "chess.lose_timeout" else "chess.lose_normal"
                s.playerBlack.sendMessage(LangManager.msg(loseMsg))
                s.playerBlack.playSound(s.playerBlack.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
            } else {
                val winMsg = if (timeout) "chess.win_timeout" else "chess.win_normal"
                s.playerBlack.sendMessage(LangManager.msg(winMsg))
                s.playerBlack.playSound(s.playerBlack.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f)
                leaderboard.submitWin(s.playerBlack)
                val loseMsg = if (timeout) "chess.lose_timeout" else "chess.lose_normal"
                s.playerWhite.sendMessage(LangManager.msg(loseMsg))
                s.playerWhite.playSound(s.playerWhite.location, Sound.ENTITY_VILLAGER_NO, 1f, 1f)
            }
        } else {
            s.playerWhite.sendMessage(LangManager.msg("chess.draw_message"))
            s.playerBlack.sendMessage(LangManager.msg("chess.draw_message"))
        }

        // Show the result for a while before returning to the idle board
        object : BukkitRunnable() {
            /**
             * Runs 200 ticks, about ten seconds, later; if a new session has started by then,
             * spawnIdleBoard returns without touching it.
             */
            override fun run() { spawnIdleBoard() }
        }.runTaskLater(plugin, 200L)
    }

    /**
     * r and c index logic.board directly, so they must already be in 0..7, as getBoardTile
     * produces.
     */
    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        val s = session
        if (s == null) {
            // With no game running, a sneak-click toggles the queue: the same player clicking
            // again leaves it, an empty slot takes the clicker, and a different player starts a
            // game with the waiting player as player1.
            if (sneaking) {
                val waiting = waitingPlayer
                if (waiting == player) {
                    waitingPlayer = null
                    board?.updateWaitingStatus(null)
                    player.sendMessage(LangManager.msg("chess.waiting_cancelled"))
                    player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_OFF, 1f, 0.8f)
                } else if (waiting == null) {
                    waitingPlayer = player
                    board?.updateWaitingStatus(player.displayName().let {
                        LegacyComponentSerializer.legacySection().serialize(it)
                    })
                    player.sendMessage(LangManager.msg("chess.waiting_registered"))
                    player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1f, 1.2f)
                } else {
                    // The slot is cleared before startGame, so the waiting player is not still
                    // queued once the game begins.
                    waitingPlayer = null
                    startGame(waiting, player)
                }
            } else {
                player.sendMessage(LangManager.msg("chess.hint_waiting"))
            }
            return
        }

        val currentTurnColor = s.logic.currentTurn
        val currentTurnPlayer = if (currentTurnColor == PieceColor.WHITE) s.playerWhite else s.playerBlack

        // Any click by someone other than the player to move is refused, including clicks from
        // bystanders.
        if (currentTurnPlayer.uniqueId != player.uniqueId) {
            player.sendMessage(LangManager.msg("chess.not_your_turn"))
            return
        }

        val clickedPiece = s.logic.board[r][c]

        // Moves take two clicks: the first selects a piece, and the second either picks another
        // piece of one's own or names the target square.
        if (s.selectedRow != null && s.selectedCol != null) {
            val selR = s.selectedRow!!
            val selC = s.selectedCol!!
            // Clicking another piece of one's own colour changes the selection instead of trying a
            // move.
            if (clickedPiece.color == currentTurnColor) {
                s.selectedRow = r; s.selectedCol = c
                player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 0.8f, 1.2f)
                val pWhiteName = LegacyComponentSerializer.legacySection().serialize(s.playerWhite.displayName())
                val pBlackName = LegacyComponentSerializer.legacySection().serialize(s.playerBlack.displayName())
                s.board.update(s.logic, s.secondsRemaining, pWhiteName, pBlackName, s.selectedRow, s.selectedCol)
            } else {
                val isValid = s.logic.isValidMove(selR, selC, r, c)
                if (isValid) {
                    val targetLoc = s.board.gridLoc(r, c)
                    // The sound is chosen from the target square before makeMove, so a capture is
                    // heard as stone breaking.
                    if (clickedPiece.color != PieceColor.NONE) {
                        player.world.playSound(targetLoc, Sound.BLOCK_STONE_BREAK, 1f, 0.8f)
                    } else {
                        player.world.playSound(targetLoc, Sound.BLOCK_WOOD_PLACE, 1f, 1.1f)
                    }
                    s.logic.makeMove(selR, selC, r, c)
                    // Every legal move resets the clock to 30 seconds, which makes it a limit per
                    // move, not per game.
                    s.selectedRow = null; s.selectedCol = null; s.secondsRemaining = 30
                    val pWhiteName = LegacyComponentSerializer.legacySection().serialize(s.playerWhite.displayName())
                    val pBlackName = LegacyComponentSerializer.legacySection().serialize(s.playerBlack.displayName())
                    s.board.update(s.logic, s.secondsRemaining, pWhiteName, pBlackName, null, null)
                    // The board is redrawn before the game-over check, so the final position is
                    // shown before showResult.
                    if (s.logic.isGameOver) stopGame()
                } else {
                    player.sendMessage(LangManager.msg("chess.invalid_move"))
                    player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 0.8f, 1.0f)
                }
            }
        } else {
            // With nothing selected, only a piece of the mover's own colour can be picked.
            if (clickedPiece.color == currentTurnColor) {
                s.selectedRow = r; s.selectedCol = c
                player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 0.8f, 1.2f)
                val pWhiteName = LegacyComponentSerializer.legacySection().serialize(s.playerWhite.displayName())
                val pBlackName = LegacyComponentSerializer.legacySection().serialize(s.playerBlack.displayName())
                s.board.update(s.logic, s.secondsRemaining, pWhiteName, pBlackName, s.selectedRow, s.selectedCol)
            } else {
                player.sendMessage(LangManager.msg("chess.select_own_piece"))
                player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 0.8f, 1.0f)
            }
        }
    }

    /** Takes a player who leaves off the queue, so no game starts against them. */
    fun leaveQueue(player: Player) {
        if (waitingPlayer?.uniqueId != player.uniqueId) return
        waitingPlayer = null
        board?.updateWaitingStatus(null)
    }

    fun giveUp(player: Player) {
        val s = session ?: return
        if (!isPlayerInSession(player)) return
        // isPlayerInSession has already confirmed the player, so anyone who is not White is Black
        // and the opponent wins.
        val winnerColor = if (s.playerWhite.uniqueId == player.uniqueId) PieceColor.BLACK else PieceColor.WHITE
        stopGame(timeout = false, winnerColorOverride = winnerColor)
        // The broadcast comes after stopGame, so players see the result messages first.
        plugin.server.broadcast(LangManager.msgWithComponents("chess.give_up_broadcast", mapOf("%player%" to player.displayName())))
    }

    fun isBoardSet(): Boolean = boardOrigin != null
    fun hasActiveSession(): Boolean = session != null

    /**
     * Unlike stopGame, this shows no result, updates no leaderboard and schedules no idle board;
     * boardOrigin and boardYaw stay set so loadConfig or spawnIdleBoard can rebuild later.
     */
    fun cleanUp() {
        session?.timerTask?.cancel()
        session = null
        board?.remove()
        board = null
        waitingPlayer = null

        val chunkKey = loadedChunkKey
        if (chunkKey != null) {
            val (cx, cz) = chunkKey
            val origin = boardOrigin
            // The chunk is released in the world of boardOrigin, which is still set at this point.
            if (origin != null) origin.world?.setChunkForceLoaded(cx, cz, false)
        }
        loadedChunkKey = null
    }

    // Rounds a yaw to the nearest cardinal direction
    private fun snapYaw(yaw: Float): Float {
        // The double modulo maps any yaw into 0..360; for example, -100 % 360 is -100, and adding
        // 360 gives 260.
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45  -> 0f
            n < 135 -> 90f
            n < 225 -> 180f
            n < 315 -> 270f
            else    -> 0f
        }
    }

    fun getActivePlayerNames(): Pair<String, String>? {
        val s = session ?: return null
        // Returns account names, not display names, with White first.
        return Pair(s.playerWhite.name, s.playerBlack.name)
    }

    fun isPlayerInSession(player: Player): Boolean {
        val s = session ?: return false
        return s.playerWhite.uniqueId == player.uniqueId || s.playerBlack.uniqueId == player.uniqueId
    }

    // Intersects the player's line of sight with the board plane and maps the hit to a (row, col) tile
    fun getBoardTile(player: Player): Pair<Int, Int>? {
        val origin = boardOrigin ?: return null
        if (player.world != origin.world) return null
        val eye = player.eyeLocation
        val dir = eye.direction
        // The sight line must point downward with dir.y below -0.05, which also keeps the division
        // below away from values near zero.
        if (dir.y >= -0.05) return null

        // The hit plane sits 0.05 above the origin height.
        val plane = origin.y + 0.05
        val t = (plane - eye.y) / dir.y
        // t is the distance along the unit view direction; hits closer than 0.3 or farther than 10
        // blocks are ignored.
        if (t < 0.3 || t > 10.0) return null

        val hitX = eye.x + dir.x * t
        val hitZ = eye.z + dir.z * t

        val rad = Math.toRadians(boardYaw.toDouble())
        // These are the board's right and forward axes turned by boardYaw; at yaw 0, right is (-1,
        // 0) and forward is (0, 1) in x and z.
        val rX = -cos(rad); val rZ = -sin(rad)
        val fX = -sin(rad); val fZ = cos(rad)

        val dx = hitX - origin.x
        val dz = hitZ - origin.z
        val localRight = dx * rX + dz * rZ
        val localFwd   = dx * fX + dz * fZ

        // The board is centred on the origin, so adding 3.5 turns an offset into an index: -3.5
        // STEP gives column 0 and +3.5 STEP gives 7. Math.rint rounds halves to the even number.
        val c = Math.rint((localRight / ChessBoard.STEP) + 3.5).toInt()
        // Rows count against the forward axis, so +3.5 STEP forward is row 0 and -3.5 STEP is row
        // 7.
        val r = Math.rint(3.5 - (localFwd / ChessBoard.STEP)).toInt()

        // Hits outside the 8 by 8 grid count as no tile.
        return if (r !in 0..7 || c !in 0..7) null else Pair(r, c)
    }

    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        // The lowercased name is used both as the config key and in the match below, so property
        // names are case-insensitive.
        val path = "chess.hologram.${property.lowercase()}"
        // Any unparsable value returns false before anything is saved; background only checks for
        // a leading "#" and a length of 9, and billboard must name a Display.Billboard constant,
        // stored in uppercase.
        when (property.lowercase()) {
            "scale"      -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "rotate"     -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "background" -> { if (!value.startsWith("#") || value.length != 9) return false; cfg.set(path, value) }
            "textshadow" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "billboard"  -> { val b = value.uppercase(); try { Display.Billboard.valueOf(b) } catch (e: Exception) { return false }; cfg.set(path, b) }
            "bold"       -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "rotatepitch"-> cfg.set(path, value.toFloatOrNull() ?: return false)
            else         -> return false
        }
        plugin.saveConfig()
        // Reloading rebuilds the hologram settings and respawns the idle board; during a game
        // spawnIdleBoard returns, so the new look appears on the next idle board.
        loadConfig()
        return true
    }

    /**
     * Only an idle board in a loaded chunk is checked; recovery runs cleanUp, which also empties
     * the queue, and then loadConfig rebuilds the board.
     */
    fun validateBoard() {
        if (!isBoardSet()) return
        if (hasActiveSession()) return
        val origin = boardOrigin ?: return
        if (!origin.world.isChunkLoaded(origin.blockX shr 4, origin.blockZ shr 4)) return
        val b = board ?: return
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 체스 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            cleanUp()
            loadConfig()
        }
    }
}
