/*
 * Runs one Simon Says game at a time on a 2x2 board placed in the world, and drives the board
 * display, sounds and leaderboard around that single session. Loading config or a player's
 * placement sets the origin and a yaw, force-loads the origin's chunk and shows an idle board. A
 * sneaking click starts a session, which replaces the board, plays the pattern on scheduled tasks
 * and then checks clicks until a wrong one ends it. Every scheduled task compares the current
 * session to the one it was made for, so tasks left over from a stopped or restarted game do
 * nothing.
 */
package com.obnenor.minigame.simonsays

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable

class GameSimonSaysManager(private val plugin: MinigamePlugin) {

    private var boardOrigin: Location? = null   // 보드 원점
    private var boardYaw: Float = 0f            // 0 / 90 / 180 / 270
    private var board: GameSimonSaysBoard? = null
    private var session: GameSimonSaysSession? = null
    private var hologramConfig: HologramConfig = HologramConfig()
    val leaderboard = GameSimonSaysLeaderboard(plugin)

    // 강제 로딩한 청크 좌표 (cleanUp 시 반드시 해제)
    private var loadedChunkKey: Pair<Int, Int>? = null

    /**
     * Leaderboard and hologram settings reload on every call, but the board is placed only when it
     * is enabled, a world name is set and that world is loaded; otherwise the method returns
     * quietly and any earlier origin stays.
     */
    fun loadConfig() {
        leaderboard.load()
        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("simonsays.hologram"))

        if (!cfg.getBoolean("simonsays.board.enabled", false)) return
        val worldName = cfg.getString("simonsays.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return
        val origin = Location(
            world,
            cfg.getDouble("simonsays.board.x"),
            cfg.getDouble("simonsays.board.y"),
            cfg.getDouble("simonsays.board.z")
        )
        boardOrigin = origin
        boardYaw = cfg.getDouble("simonsays.board.yaw", 0.0).toFloat()

        // Chunk coordinates are block coordinates shifted right by 4, so block x 31 gives chunk 1
        // and block x -1 gives chunk -1.
        val cx = origin.blockX shr 4; val cz = origin.blockZ shr 4
        world.setChunkForceLoaded(cx, cz, true)
        loadedChunkKey = cx to cz

        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // cleanUp runs while boardOrigin still holds the old origin, so the old forced chunk is
        // released in the old world before the origin changes.
        cleanUp()
        val loc = player.location
        // The stored origin has yaw and pitch zeroed; the board's facing is kept apart in
        // boardYaw, snapped to the nearest quarter turn.
        val origin = loc.clone().also { it.yaw = 0f; it.pitch = 0f }
        boardOrigin = origin
        boardYaw = snapYaw(loc.yaw)

        plugin.config.apply {
            set("simonsays.board.world", loc.world?.name)
            set("simonsays.board.x", loc.x)
            set("simonsays.board.y", loc.y)
            set("simonsays.board.z", loc.z)
            set("simonsays.board.yaw", boardYaw.toDouble())
            set("simonsays.board.enabled", true)
        }
        plugin.saveConfig()

        val cx = origin.blockX shr 4; val cz = origin.blockZ shr 4
        origin.world?.setChunkForceLoaded(cx, cz, true)
        loadedChunkKey = cx to cz

        spawnIdleBoard()
        player.sendMessage(LangManager.msg("simonsays.board_set"))
    }

    private fun spawnIdleBoard() {
        // A running game keeps its board, so the delayed idle respawn from stopGame cannot replace
        // the board of a game started since.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        board = GameSimonSaysBoard(origin, boardYaw, hologramConfig).also {
            it.spawnIdle(leaderboard.getTopEntries())
        }
    }

    fun startGame(player: Player) {
        if (session != null) { player.sendMessage(LangManager.msg("simonsays.already_playing")); return }
        val origin = boardOrigin ?: return

        val logic = GameSimonSaysLogic()
        val newBoard = GameSimonSaysBoard(origin, boardYaw, hologramConfig)
        board?.remove()
        board = newBoard
        newBoard.spawnActive(leaderboard.getTopEntries())
        session = GameSimonSaysSession(player, logic, newBoard)

        player.sendMessage(LangManager.msg("simonsays.start"))
        playSoundAtBoard(Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
        logic.start()

        // The pattern starts 30 ticks after the start sound.
        object : BukkitRunnable() {
            // Plays only while this game (the one on newBoard) is current, so a game stopped during
            // the 30-tick intro never plays, nor does a later game play twice.
            override fun run() { val s = session ?: return; if (s.board === newBoard) playPattern(s) }
        }.runTaskLater(plugin, 30L)
    }

    fun playPattern(s: GameSimonSaysSession) {
        val logic = s.logic
        logic.state = GameSimonSaysLogic.State.SHOWING_PATTERN
        s.board.updateStatus(LangManager.msg("simonsays.status_showing_pattern"))

        val pattern = logic.getPattern()
        var step = 0
        var showOn = false

        // 패턴이 길어질수록 재생 간격을 줄인다 (최소 4틱).
        val speed = maxOf(4L, 9L - (pattern.size - 1) / 2)

        object : BukkitRunnable() {
            override fun run() {
                // Stops once the game has ended or a new game has replaced it.
                if (session != s) { cancel(); return }
                // Input is accepted only after the last color has been turned off, because
                // processClick ignores clicks unless the state is PLAYER_INPUT.
                if (step >= pattern.size) {
                    logic.state = GameSimonSaysLogic.State.PLAYER_INPUT
                    s.board.updateStatus(LangManager.msg("simonsays.status_your_turn", "%current%" to logic.inputIndex.toString(), "%total%" to pattern.size.toString()))
                    playSoundAtBoard(Sound.BLOCK_NOTE_BLOCK_CHIME, 1f, 1.2f)
                    cancel()
                    return
                }
                val colorIdx = pattern[step]
                // Color index maps to the tile as 0→(0,0), 1→(0,1), 2→(1,0), 3→(1,1), the inverse
                // of r * 2 + c in processClick.
                val r = colorIdx / 2; val c = colorIdx % 2
                if (!showOn) {
                    s.board.setBlockState(r, c, true)
                    playColorSound(colorIdx)
                    showOn = true
                } else {
                    // 블록을 끄고 다음 색상으로 넘어간다.
                    s.board.setBlockState(r, c, false)
                    showOn = false
                    step++
                }
            }
        }.runTaskTimer(plugin, 5L, speed)
    }

    fun playColorSound(colorIndex: Int) {
        // Each of the four colors has its own pitch; any other index falls back to the same pitch
        // as color 3.
        val pitch = when (colorIndex) {
            0 -> 0.5f
            1 -> 0.7f
            2 -> 0.85f
            3 -> 1.0f
            else -> 1.0f
        }
        playSoundAtBoard(Sound.BLOCK_NOTE_BLOCK_HARP, 1.2f, pitch)
    }

    private fun playSoundAtBoard(sound: Sound, volume: Float, pitch: Float) {
        // Without a board origin no sound plays.
        val origin = boardOrigin ?: return
        origin.world?.playSound(origin, sound, volume, pitch)
    }

    fun stopGame(clear: Boolean = false, won: Boolean = false) {
        val s = session ?: return
        // Clearing the session first makes every pending task for this game see a different
        // session and stop.
        session = null
        val score = s.logic.getScore()

        // clear is true on the wrong-input path and shows the score; false is a forced stop with
        // no result or leaderboard update.
        if (clear) {
            s.board.showResult(false, score)
            s.player.sendMessage(LangManager.msg("simonsays.game_over", "%score%" to score.toString()))
            playSoundAtBoard(Sound.ENTITY_ITEM_BREAK, 1f, 0.8f)
            // submitScore reports whether the score is a new record, and only then is the record
            // broadcast to the server.
            val newRecord = leaderboard.submitScore(s.player, score)
            s.board.updateRanking(leaderboard.getTopEntries())
            if (newRecord) plugin.server.broadcast(LangManager.msgWithComponents("simonsays.new_record", mapOf("%player%" to s.player.displayName()), "%score%" to score.toString()))
        } else {
            s.player.sendMessage(LangManager.msg("simonsays.force_stop"))
            playSoundAtBoard(Sound.ENTITY_PLAYER_DEATH, 1f, 1f)
        }

        // The result board stays visible for 100 ticks, five seconds, before the idle board
        // returns.
        object : BukkitRunnable() { override fun run() { spawnIdleBoard() } }.runTaskLater(plugin, 100L)
    }

    /**
     * @param r row 0/1
     * @param c col 0(좌) / 1(우)
     */
    fun processClick(player: Player, sneaking: Boolean, r: Int, c: Int) {
        // With no game running, a sneaking click starts one for the clicker and a plain click only
        // shows a hint.
        val s = session
        if (s == null) {
            if (sneaking) startGame(player)
            else player.sendMessage(LangManager.msg("simonsays.hint_start"))
            return
        }
        // Only the session's owner may play, and clicks during pattern playback are ignored.
        if (s.player.uniqueId != player.uniqueId) { player.sendMessage(LangManager.msg("simonsays.playing_by_other")); return }
        if (s.logic.state != GameSimonSaysLogic.State.PLAYER_INPUT) return

        // Row 1, column 0 gives color 2.
        val colorIdx = r * 2 + c
        s.board.pressBlockAnimation(plugin, r, c)
        s.board.setBlockState(r, c, true)
        playColorSound(colorIdx)

        // The tile lights for 4 ticks, and it is turned off only if the same game is still
        // running.
        object : BukkitRunnable() {
            override fun run() { if (session == s) s.board.setBlockState(r, c, false) }
        }.runTaskLater(plugin, 4L)

        // A wrong color ends the game; a finished round adds one color and replays the longer
        // pattern after 20 ticks; otherwise the status shows progress.
        val (correct, roundComplete) = s.logic.processInput(colorIdx)
        when {
            !correct -> stopGame(clear = true, won = false)
            roundComplete -> {
                s.board.updateStatus(LangManager.msg("simonsays.status_success_next"))
                playSoundAtBoard(Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f)
                s.logic.addNextColor()
                object : BukkitRunnable() { override fun run() { if (session == s) playPattern(s) } }.runTaskLater(plugin, 20L)
            }
            else -> s.board.updateStatus(LangManager.msg("simonsays.status_your_turn", "%current%" to s.logic.inputIndex.toString(), "%total%" to s.logic.getPattern().size.toString()))
        }
    }

    /**
     * 플레이어 시선이 판 윗면과 만나는 지점을 기준으로 타일을 찾는다.
     * 반환값: Pair(row(0/1), col(0/1)) — row 0=앞, col 0=왼쪽 (플레이어 시점)
     */
    fun getBoardTile(player: Player): Pair<Int, Int>? {
        // Casts the player's line of sight onto a horizontal plane just above the origin and maps
        // the hit point into the board's own right and forward axes.
        val origin = boardOrigin ?: return null
        if (player.world != origin.world) return null
        val eye = player.eyeLocation
        val dir = eye.direction
        // Only a view tilted down can meet the plane, and near-level views are dropped.
        if (dir.y >= -0.05) return null
        val surfaceY = origin.y + 0.07 // 버튼 상단면 + 약간 여유
        // t is the distance along the unit view direction; an eye 1.6 above the plane looking down
        // at dir.y = -0.8 gives t = 2.0.
        val t = (surfaceY - eye.y) / dir.y
        if (t < 0.3 || t > 10.0) return null  // 너무 가깝거나 먼 경우 무시
        val hx = eye.x + dir.x * t
        val hz = eye.z + dir.z * t

        val rad = Math.toRadians(boardYaw.toDouble())
        // 보드 Yaw 기준 오른쪽 / 앞 방향 단위 벡터
        val rX = -Math.cos(rad); val rZ = -Math.sin(rad)
        val fX = -Math.sin(rad); val fZ = Math.cos(rad)

        val dx = hx - origin.x; val dz = hz - origin.z
        val localRight = dx * rX + dz * rZ
        val localFwd   = dx * fX + dz * fZ

        val stepOffset = GameSimonSaysBoard.STEP
        // col(0=왼쪽, 1=오른쪽): localRight<0 = 왼쪽 → col 0
        val col = Math.rint(localRight / stepOffset + 0.5).toInt()
        // row(0=앞, 1=뒤): localFwd>0 = 앞쪽 → row 0
        val row = Math.rint(0.5 - (localFwd / stepOffset)).toInt()

        // Hits outside the 2x2 area return null.
        return if (row in 0..1 && col in 0..1) row to col else null
    }

    private fun snapYaw(yaw: Float): Float {
        // Normalizes into 0 to 360, so -100 becomes 260, which snaps to 270, and 350 snaps to 0.
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45f -> 0f; n < 135f -> 90f; n < 225f -> 180f; n < 315f -> 270f; else -> 0f
        }
    }

    /** 설정된 원점이 있는지 여부를 반환합니다. */
    fun isBoardSet(): Boolean = boardOrigin != null

    /** 현재 특정 플레이어가 세션을 진행 중인지 여부를 반환합니다. */
    fun hasActiveSession(): Boolean = session != null

    /** 진행 중인 세션의 플레이어 이름을 반환합니다. */
    fun getActivePlayerName(): String? = session?.player?.let { MinigamePlugin.getPlayerName(it) }

    /** 현재 진행 중인 세션의 경과 시간을 초 단위로 반환합니다. */
    fun getActiveTime(): Int? = session?.let {
        // A start time of 0 counts as not started and reports 0 seconds.
        if (it.logic.startTime == 0L) 0
        else ((System.currentTimeMillis() - it.logic.startTime) / 1000).toInt()
    }

    /** 입력한 플레이어가 현재 플레이 중인 세션의 주인인지 여부를 반환합니다. */
    fun isPlayerInActiveSession(player: Player): Boolean = session?.player?.uniqueId == player.uniqueId

    /** 모든 게임 상태, 생성된 엔티티, 강제 로딩된 청크를 정리합니다. */
    fun cleanUp() {
        // boardOrigin is kept, so a later loadConfig or spawnIdleBoard can bring the board back.
        session = null
        board?.remove()
        board = null
        loadedChunkKey?.let { (cx, cz) ->
            boardOrigin?.world?.setChunkForceLoaded(cx, cz, false)
        }
        loadedChunkKey = null
    }

    /** 홀로그램 속성을 변경하고 재소환합니다. */
    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg = plugin.config
        // The property name is lowercased for both the match and the config path, so Scale writes
        // simonsays.hologram.scale.
        val path = "simonsays.hologram.${property.lowercase()}"
        when (property.lowercase()) {
            "scale" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "rotate" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "rotatepitch" -> cfg.set(path, value.toFloatOrNull() ?: return false)
            "billboard" -> {
                val bb = value.uppercase()
                // The value is stored in upper case, and only if it names a Display.Billboard
                // constant.
                try { Display.Billboard.valueOf(bb) } catch (_: Exception) { return false }
                cfg.set(path, bb)
            }
            "bold" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "textshadow" -> cfg.set(path, value.lowercase().toBooleanStrictOrNull() ?: return false)
            "background" -> {
                // Only the leading # and a total length of nine characters are checked.
                if (!value.startsWith("#") || value.length != 9) return false
                cfg.set(path, value)
            }
            else -> return false
        }
        plugin.saveConfig()
        // loadConfig reads the new hologram section and rebuilds the idle board; during a game
        // spawnIdleBoard leaves the board alone.
        loadConfig() // 설정 리로드 및 홀로그램 재소환
        return true
    }

    /**
     * 사이먼 세이즈 보드 기반 엔티티가 유실되었는지 검증하고, 유실 시 보드를 다시 불러옵니다.
     */
    fun validateBoard() {
        // Checks only an idle board in a loaded chunk, since the board's entities are expected to
        // be present only when the chunk is loaded.
        if (!isBoardSet()) return
        if (hasActiveSession()) return
        val origin = boardOrigin ?: return
        if (!origin.world.isChunkLoaded(origin.blockX shr 4, origin.blockZ shr 4)) return
        val currentBoard = board ?: return
        if (currentBoard.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 사이먼 세이즈 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            // cleanUp releases the forced chunk before loadConfig forces it again and spawns a
            // fresh board from the saved settings.
            cleanUp()
            loadConfig()
        }
    }
}
