/*
 * Runs a single-player Sudoku minigame on one fixed board in the world, switching between an idle
 * board that shows rankings and an active board tied to one session. Config loading or a player
 * command sets the board origin and yaw, force-loads its chunk and spawns the idle board.
 * startGame swaps in an active board, creates the session and starts a once-per-second timer that
 * refreshes the board and ends the game after a minute without input. Clicks are located by
 * getBoardTile, which projects the player's gaze onto the board plane, and processClick sends them
 * to cell cycling, submit or give-up. stopGame clears the session and timer first, then reports
 * the outcome, records scores and rewards, and respawns the idle board five seconds later.
 */
package com.obnenor.minigame.sudoku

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
import kotlin.math.hypot
import kotlin.math.sin

class GameSudokuManager(private val plugin: MinigamePlugin) {

    /**
     * Null means no board is configured, and every board, click and ray method returns early.
     */
    private var boardOrigin: Location? = null
    private var boardYaw: Float = 0F
    /**
     * The spawned board entities, idle or active; the old board is removed before this reference
     * is overwritten.
     */
    private var board: GameSudokuBoard? = null
    /**
     * Non-null means a game is running; spawnIdleBoard and startGame both refuse to act while it
     * is set.
     */
    private var session: GameSudokuSession? = null
    private var hologramConfig = HologramConfig()

    /** (chunkX, chunkZ) — 보드가 있는 청크 강제 로딩 추적용 */
    private var loadedChunkKey: Pair<Int, Int>? = null

    val leaderboard = GameSudokuLeaderboard(plugin)
    /**
     * Repeating task from startGame; both stopGame and cleanUp cancel it and set it back to null.
     */
    var timerTask: BukkitTask? = null

    companion object {
        /** 이 시간(ms) 동안 입력이 없으면 자동 게임 중단 */
        private const val IDLE_TIMEOUT_MS = 60_000L
    }

    // ──────────────────────────────────────────────────────────────────────
    // 설정 로딩
    // ──────────────────────────────────────────────────────────────────────

    fun loadConfig() {
        // The leaderboard loads before any early return, so rankings exist even when the board is
        // disabled.
        leaderboard.load()
        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("sudoku.hologram"))
        // 난이도별 주어진 숫자 수 로딩
        for (diff in SudokuDifficulty.values()) {
            // Each difficulty keeps its current value as the default and is clamped to 17..80, so
            // 90 becomes 80 and 10 becomes 17; the enum field is shared, so the change applies
            // globally.
            diff.givens = cfg.getInt("sudoku.givens.${diff.name}", diff.givens).coerceIn(17, 80)
        }
        // A disabled flag, a missing world name or an unloaded world stops here, leaving
        // boardOrigin unchanged.
        if (!cfg.getBoolean("sudoku.board.enabled", false)) return
        val worldName = cfg.getString("sudoku.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return
        val loc = Location(
            world,
            cfg.getDouble("sudoku.board.x"),
            cfg.getDouble("sudoku.board.y"),
            cfg.getDouble("sudoku.board.z")
        )
        boardOrigin = loc
        boardYaw    = cfg.getDouble("sudoku.board.yaw").toFloat()
        // 보드 위치 청크를 강제 로딩
        val cx = loc.blockX shr 4
        val cz = loc.blockZ shr 4
        world.setChunkForceLoaded(cx, cz, true)
        // Remembered so cleanUp can release the same chunk later.
        loadedChunkKey = Pair(cx, cz)
        spawnIdleBoard()
    }

    // ──────────────────────────────────────────────────────────────────────
    // 보드 설정 (/미니게임 스도쿠 보드)
    // ──────────────────────────────────────────────────────────────────────

    fun setBoardLocation(player: Player) {
        // Any running game ends silently, with no messages or rewards, and the old chunk is
        // released before the board moves.
        cleanUp()
        // Yaw and pitch are zeroed on the copy because the orientation is kept separately in
        // boardYaw.
        val loc = player.location.clone().also { it.yaw = 0F; it.pitch = 0F }
        boardOrigin = loc
        // Snapped to a cardinal angle so the grid lines up with the world axes.
        boardYaw    = snapYaw(player.location.yaw)

        val cfg = plugin.config
        cfg.set("sudoku.board.world",   loc.world?.name)
        cfg.set("sudoku.board.x",       loc.x)
        cfg.set("sudoku.board.y",       loc.y)
        cfg.set("sudoku.board.z",       loc.z)
        cfg.set("sudoku.board.yaw",     boardYaw.toDouble())
        cfg.set("sudoku.board.enabled", true)
        // Saved so that loadConfig restores the same board after a restart.
        plugin.saveConfig()

        // 보드 위치 청크 강제 로딩
        val cx = loc.blockX shr 4
        val cz = loc.blockZ shr 4
        loc.world?.setChunkForceLoaded(cx, cz, true)
        loadedChunkKey = Pair(cx, cz)

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("sudoku.board_set"))
    }

    /**
     * The top two entries for each difficulty, keyed in enum order.
     */
    private fun getAllTopEntries(): Map<SudokuDifficulty, List<GameSudokuLeaderboard.Entry>> {
        return SudokuDifficulty.values().associateWith { diff ->
            leaderboard.getTopEntries(diff, 2)
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // 아이들 / 게임 보드 관리
    // ──────────────────────────────────────────────────────────────────────

    private fun spawnIdleBoard() {
        // Guards against the delayed respawn from stopGame overwriting a board that a new game has
        // already taken.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        board = GameSudokuBoard(origin, boardYaw, hologramConfig).also {
            it.spawnIdle(getAllTopEntries())
        }
    }

    fun startGame(player: Player, difficulty: SudokuDifficulty = SudokuDifficulty.EASY) {
        if (session != null) {
            player.sendMessage(LangManager.msg("sudoku.already_playing"))
            return
        }
        // With no board set, the call returns without telling the player.
        val origin = boardOrigin ?: return
        val logic = GameSudokuLogic(difficulty)
        val newBoard = GameSudokuBoard(origin, boardYaw, hologramConfig)
        board?.remove()
        board = newBoard
        newBoard.spawnActive(logic, getAllTopEntries())
        session = GameSudokuSession(player, logic, newBoard)

        // 1초마다 보드 업데이트 및 입력 타임아웃 감시
        timerTask = object : BukkitRunnable() {
            override fun run() {
                // If the session is gone, the task cancels itself.
                val s = session ?: run { cancel(); return }
                // After gameOver the task skips updates but keeps running until stopGame cancels
                // it.
                if (s.logic.gameOver) return

                // 입력 없음 타임아웃 체크
                if (System.currentTimeMillis() - s.lastActionTime >= IDLE_TIMEOUT_MS) {
                    stopGame(clear = false, idleTimeout = true)
                    return
                }
                // 화면 시간 카운트 업데이트
                s.board.update(s.logic)
            }
        }.runTaskTimer(plugin, 20L, 20L)

        player.sendMessage(LangManager.msg("sudoku.start", "%diff%" to ("${difficulty.chatColorCode}[${difficulty.displayName}]")))
        player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f)
    }

    /**
     * 게임 종료.
     * @param clear      클리어 여부
     * @param won        승리 여부
     * @param idleTimeout 무입력 타임아웃 여부
     */
    fun stopGame(clear: Boolean = false, won: Boolean = false, idleTimeout: Boolean = false) {
        // With no session this does nothing, so repeated calls have no effect.
        val s = session ?: return
        timerTask?.cancel()
        timerTask = null
        // State is cleared before any messaging, so the timer and later calls already see no
        // session.
        session = null

        // Whole seconds, truncated, so 95,900 ms gives 95; a startTime of 0 means the game never
        // started and gives 0.
        val elapsed = if (s.logic.startTime > 0) ((System.currentTimeMillis() - s.logic.startTime) / 1000).toInt() else 0

        // Only a clear win reaches results, scores and rewards; idleTimeout is checked only when
        // that fails, and all other stops fall to the force-stop branch.
        if (clear && won) {
            s.board.showResult(elapsed)
            s.player.sendMessage(LangManager.msg("sudoku.win_cleared", "%seconds%" to elapsed.toString()))
            s.player.playSound(s.player.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f)

            // The return value marks a new record, which triggers the server-wide broadcast.
            val isNewRecord = leaderboard.submitScore(s.player, s.logic.difficulty, elapsed)
            // The ranking on the result board is refreshed after the score is stored, so the new
            // time can appear.
            s.board.updateRanking(getAllTopEntries())

            if (isNewRecord) {
                plugin.server.broadcast(
                    LangManager.msgWithComponents(
                        "sudoku.new_record",
                        mapOf("%player%" to s.player.displayName()),
                        "%diff%" to "${s.logic.difficulty.chatColorCode}[${s.logic.difficulty.displayName}]",
                        "%seconds%" to elapsed.toString()
                    )
                )
            }

            // The reward is a per-difficulty console command; if it is missing or blank, nothing
            // runs.
            val rewardCmd = plugin.config.getString("sudoku.rewards.${s.logic.difficulty.name}")
            if (!rewardCmd.isNullOrBlank()) {
                // %player% becomes the account name, not the display name used in the broadcast.
                val cmd = rewardCmd.replace("%player%", s.player.name)
                plugin.server.dispatchCommand(plugin.server.consoleSender, cmd)
            }
        } else if (idleTimeout) {
            s.player.sendMessage(LangManager.msg("sudoku.idle_timeout"))
            s.player.playSound(s.player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
        } else {
            s.player.sendMessage(LangManager.msg("sudoku.force_stop"))
            s.player.playSound(s.player.location, Sound.ENTITY_PLAYER_DEATH, 1.0f, 1.0f)
        }

        // 100 ticks, about five seconds, keeps the result on screen before the idle board returns.
        object : BukkitRunnable() {
            override fun run() = spawnIdleBoard()
        }.runTaskLater(plugin, 100L)
    }

    // ──────────────────────────────────────────────────────────────────────
    // 인터랙션
    // ──────────────────────────────────────────────────────────────────────

    fun sendDifficultySelectionMessage(player: Player) {
        var comp = LangManager.msg("sudoku.select_difficulty_prompt")
        SudokuDifficulty.values().forEachIndexed { index, diff ->
            if (index > 0) {
                comp = comp.append(MinigamePlugin.parseColor(" &7| "))
            }
            // Each button runs the start command with the difficulty's display name, and its hover
            // text shows the number of givens.
            val btnComp = MinigamePlugin.parseColor("${diff.chatColorCode}[${diff.displayName}]")
                .clickEvent(ClickEvent.runCommand("/미니게임 스도쿠 start ${diff.displayName}"))
                .hoverEvent(
                    HoverEvent.showText(
                        LangManager.msg("sudoku.select_difficulty_hover", "%diff%" to diff.displayName, "%count%" to diff.givens.toString())
                    )
                )
            comp = comp.append(btnComp)
        }
        player.sendMessage(comp)
        player.playSound(player.location, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f)
    }

    /**
     * 플레이어의 클릭 처리.
     * @param player 클릭한 플레이어
     * @param sneaking 웅크리기 여부 (true=숫자 감소)
     * @param r 행 (0~8, 9=버튼)
     * @param c 열 (0~8)
     */
    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        val s = session
        // With no game running, a sneak-click opens the difficulty menu and a plain click shows a
        // hint.
        if (s == null) {
            if (sneaking) {
                sendDifficultySelectionMessage(player)
            } else {
                player.sendMessage(LangManager.msg("sudoku.hint_start"))
            }
            return
        }

        // 다른 플레이어 방해 방지
        if (s.player.uniqueId != player.uniqueId) {
            // Players are compared by UUID, so only the session owner can act, and other players'
            // clicks do not reset the idle timer.
            player.sendMessage(LangManager.msg("sudoku.playing_by_other"))
            return
        }

        // 입력 타임아웃 타이머 리셋
        s.lastActionTime = System.currentTimeMillis()

        // 버튼 클릭 처리 (sentinel 좌표)
        if (r == GameSudokuBoard.BUTTON_ROW && c == GameSudokuBoard.SUBMIT_COL) { handleSubmit(player, s); return }
        // lastActionTime is refreshed before the button checks, so any click by the owner resets
        // the idle timer, even a rejected cell click.
        if (r == GameSudokuBoard.BUTTON_ROW && c == GameSudokuBoard.GIVEUP_COL) { handleGiveUp(player); return }

        // 보드 셀 클릭 (수정 가능 셀만)
        val changed = s.logic.cycleCell(r, c, up = !sneaking)
        // cycleCell returns false when the cell cannot change, and the anvil sound marks the
        // rejected click.
        if (!changed) {
            player.playSound(player.location, Sound.BLOCK_ANVIL_PLACE, 0.6f, 1.6f)
            return
        }

        s.board.pressBlock(plugin, r, c, s.logic)
        player.playSound(player.location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1.0f, 1.2f)
    }

    private fun handleSubmit(player: Player, s: GameSudokuSession) {
        // A failed submit keeps the session open, so the player can keep editing.
        if (s.logic.submit()) {
            stopGame(clear = true, won = true)
        } else {
            player.sendMessage(LangManager.msg("sudoku.submit_fail"))
            player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
        }
    }

    private fun handleGiveUp(player: Player) {
        player.sendMessage(LangManager.msg("sudoku.giveup"))
        player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
        // Give-up falls into stopGame's final branch, so the player also gets the force-stop
        // message and sound.
        stopGame(clear = false)
    }

    // ──────────────────────────────────────────────────────────────────────
    // 레이 트레이싱 — 플레이어 시선 → 보드 격자 또는 버튼
    // ──────────────────────────────────────────────────────────────────────

    /**
     * 플레이어가 응시 중인 보드 내 위치를 반환한다.
     * @return (행, 열) 또는 버튼 센티널 (9,3)=제출, (9,5)=포기, null=미해당
     */
    fun getBoardTile(player: Player): Pair<Int, Int>? {
        // Returns null when no board is set, the player is in another world, looks level or
        // upward, hits the plane too near or too far, or misses both the grid and the buttons.
        val origin = boardOrigin ?: return null
        if (player.world != origin.world) return null

        val eye = player.eyeLocation
        val dir = eye.direction
        // Rejecting level or upward gaze also avoids dividing by a near-zero dir.y below.
        if (dir.y >= -0.05) return null

        val surfaceY = origin.y + 0.06
        // The direction is a unit vector, so t is the distance along the gaze; an eye 1.56 above
        // the plane looking with dir.y of -0.5 gives t = 3.12.
        val tParam   = (surfaceY - eye.y) / dir.y
        // Only hits between 0.3 and 10 blocks away count.
        if (tParam < 0.3 || tParam > 10.0) return null

        val hitX = eye.x + tParam * dir.x
        val hitZ = eye.z + tParam * dir.z

        val yawRad = Math.toRadians(boardYaw.toDouble())
        // These are the board's right and forward axes; at yaw 0, right is (-1, 0) and forward is
        // +Z (0, 1).
        val rX = -cos(yawRad); val rZ = -sin(yawRad)
        val fX = -sin(yawRad); val fZ =  cos(yawRad)
        val dx = hitX - origin.x
        val dz = hitZ - origin.z
        // Dot products move the world offset into board coordinates; at yaw 0, an offset of dx
        // -0.5 and dz 1 gives right 0.5 and forward 1.
        val localRight = dx * rX + dz * rZ
        val localFwd   = dx * fX + dz * fZ

        // 입력 버튼 체크
        val btnFwd = -2.75
        val dxSubmit = localRight + GameSudokuBoard.STEP
        if (hypot(dxSubmit, localFwd - btnFwd) <= 0.35) return Pair(GameSudokuBoard.BUTTON_ROW, GameSudokuBoard.SUBMIT_COL)
        val dxGiveUp = localRight - GameSudokuBoard.STEP
        if (hypot(dxGiveUp, localFwd - btnFwd) <= 0.35) return Pair(GameSudokuBoard.BUTTON_ROW, GameSudokuBoard.GIVEUP_COL)

        // rint rounds to the nearest index, and halves round to even; CENTER puts the origin at
        // the middle cell, and rows grow as localFwd shrinks, so one STEP right gives column
        // CENTER + 1.
        val c = Math.rint(localRight / GameSudokuBoard.STEP + GameSudokuBoard.CENTER).toInt()
        val r = Math.rint(GameSudokuBoard.CENTER - localFwd  / GameSudokuBoard.STEP).toInt()

        // Anything outside the 9×9 grid returns null.
        if (r !in 0..8 || c !in 0..8) return null
        return Pair(r, c)
    }

    // ──────────────────────────────────────────────────────────────────────
    // 헬퍼
    // ──────────────────────────────────────────────────────────────────────

    private fun snapYaw(yaw: Float): Float {
        // Normalizes to 0..360, so -100 becomes 260, which falls in the 270 band.
        val n = ((yaw % 360) + 360) % 360
        // 315 up to 360 wraps back to 0.
        return when { n < 45 -> 0F; n < 135 -> 90F; n < 225 -> 180F; n < 315 -> 270F; else -> 0F }
    }

    fun isBoardSet(): Boolean = boardOrigin != null
    fun hasActiveSession(): Boolean = session != null

    /** 현재 진행 중인 세션 플레이어 이름 (아이들 시 null) */
    fun getActivePlayerName(): String? = session?.player?.let { MinigamePlugin.getPlayerName(it) }

    /** 현재 세션 경과 시간 (초). 아이들 시 null 반환 */
    fun getActiveTime(): Int? {
        val s = session ?: return null
        // Returns 0 instead of a huge value when the timer has not started.
        if (s.logic.startTime == 0L) return 0
        return ((System.currentTimeMillis() - s.logic.startTime) / 1000).toInt()
    }

    /** 해당 플레이어가 현재 스도쿠 세션 주인인지 확인 */
    fun isPlayerInActiveSession(player: Player): Boolean =
        session?.player?.uniqueId == player.uniqueId

    /**
     * The session is dropped with no messages, score or delayed respawn, and the forced chunk is
     * released.
     */
    fun cleanUp() {
        timerTask?.cancel()
        timerTask = null
        session = null
        board?.remove()
        board = null
        // 강제 로딩 해제
        loadedChunkKey?.let { (cx, cz) ->
            boardOrigin?.world?.setChunkForceLoaded(cx, cz, false)
        }
        loadedChunkKey = null
    }

    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        val path = "sudoku.hologram." + property.lowercase()
        val p = property.lowercase()
        // scale, rotate and rotatepitch must be floats; background must be "#" plus 8 characters;
        // textshadow and bold must be true or false in any case; billboard must match a
        // Display.Billboard constant and is stored uppercase; any other key returns false without
        // saving.
        when (p) {
            "scale" -> { val v = value.toFloatOrNull() ?: return false; cfg.set(path, v) }
            "background" -> { if (!value.startsWith("#") || value.length != 9) return false; cfg.set(path, value) }
            "textshadow" -> { val b = value.lowercase().toBooleanStrictOrNull() ?: return false; cfg.set(path, b) }
            "bold" -> { val b = value.lowercase().toBooleanStrictOrNull() ?: return false; cfg.set(path, b) }
            "rotate" -> { val v = value.toFloatOrNull() ?: return false; cfg.set(path, v) }
            "rotatepitch" -> { val v = value.toFloatOrNull() ?: return false; cfg.set(path, v) }
            "billboard" -> { val vU = value.uppercase(); try { Display.Billboard.valueOf(vU) } catch (e: Exception) { return false }; cfg.set(path, vU) }
            else -> return false
        }
        plugin.saveConfig()
        // Reloading applies the new hologram settings, and also reloads the leaderboard and
        // re-forces the chunk; spawnIdleBoard still skips the respawn while a session is running.
        loadConfig()
        return true
    }

    fun validateBoard() {
        if (!isBoardSet()) return
        if (hasActiveSession()) return
        val origin = boardOrigin ?: return
        val cx = origin.blockX shr 4
        val cz = origin.blockZ shr 4
        // Repair runs only when a board is set, no game is active and the board's chunk is loaded.
        if (!origin.world.isChunkLoaded(cx, cz)) return
        val b = board ?: return
        // When the base entity is dead, cleanUp releases everything and loadConfig rebuilds the
        // idle board from the saved settings.
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 스도쿠 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            cleanUp()
            loadConfig()
        }
    }
}
