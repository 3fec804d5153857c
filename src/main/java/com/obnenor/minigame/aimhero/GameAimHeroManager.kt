/*
 * Runs a single-player aiming minigame at a configured board location. Config gives the board
 * position; its chunk is kept force-loaded and an idle board with the leaderboard is shown until a
 * sneaking click starts a game. The player is teleported to a locked spot, and targets appear at
 * random points in front of it. Each target shrinks on a repeating task until it times out as a
 * miss or a ray test in processClick scores a hit; either way a new spawn is scheduled after a
 * gap. The single `session` field is the shared state: target tasks compare it with their own
 * session before acting, so clearing it makes pending tasks do nothing.
 */
package com.obnenor.minigame.aimhero

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable

class GameAimHeroManager(private val plugin: MinigamePlugin) {

    val leaderboard = GameAimHeroLeaderboard(plugin)

    /**
     * Null means no board is placed; most entry points return early on it.
     */
    private var boardOrigin: Location? = null
    /**
     * Kept apart from boardOrigin, whose own yaw and pitch are zeroed. It is snapped to a multiple
     * of 90 when set in game, but loadConfig uses the stored value as is.
     */
    private var boardYaw: Float = 0f

    private var board: GameAimHeroBoard? = null
    private var session: GameAimHeroSession? = null
    private var hologramConfig = HologramConfig()
    /**
     * Remembered so cleanUp can release exactly the chunk it force-loaded.
     */
    private var loadedChunkKey: Pair<Int, Int>? = null

    /**
     * The leaderboard and hologram settings load even when the board is disabled or its world is
     * missing; only the board setup is skipped.
     */
    fun loadConfig() {
        leaderboard.load()
        val cfg = plugin.config
        hologramConfig = HologramConfig.fromConfig(cfg.getConfigurationSection("aimhero.hologram"))
        if (!cfg.getBoolean("aimhero.board.enabled", false)) return
        val worldName = cfg.getString("aimhero.board.world") ?: return
        val world = plugin.server.getWorld(worldName) ?: return
        boardOrigin = Location(world, cfg.getDouble("aimhero.board.x"), cfg.getDouble("aimhero.board.y"), cfg.getDouble("aimhero.board.z"))
        boardYaw = cfg.getDouble("aimhero.board.yaw").toFloat()
        val origin = boardOrigin ?: return
        // An arithmetic shift by 4 divides by 16 and rounds down, so block 31 is chunk 1 and block
        // -1 is chunk -1.
        val chunkX = origin.blockX shr 4; val chunkZ = origin.blockZ shr 4
        world.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = Pair(chunkX, chunkZ)
        spawnIdleBoard()
    }

    fun setBoardLocation(player: Player) {
        // Stops any game and releases the old force-loaded chunk before the origin moves, because
        // cleanUp finds the chunk's world through the current boardOrigin.
        cleanUp()
        val loc = player.location
        boardOrigin = loc.clone().apply { yaw = 0f; pitch = 0f }
        boardYaw = snapYaw(loc.yaw)
        plugin.config.run {
            set("aimhero.board.world", loc.world?.name)
            set("aimhero.board.x", loc.x); set("aimhero.board.y", loc.y)
            set("aimhero.board.z", loc.z); set("aimhero.board.yaw", boardYaw.toDouble())
            set("aimhero.board.enabled", true)
        }
        plugin.saveConfig()
        val origin = boardOrigin ?: return
        val chunkX = origin.blockX shr 4
        val chunkZ = origin.blockZ shr 4
        origin.world?.setChunkForceLoaded(chunkX, chunkZ, true)
        loadedChunkKey = Pair(chunkX, chunkZ)
        spawnIdleBoard()
        player.sendMessage(LangManager.msg("aimhero.board_set"))
    }

    private fun spawnIdleBoard() {
        // Does nothing during a game, so the delayed call from endGame is a no-op if a new game
        // began within those 100 ticks.
        if (session != null) return
        val origin = boardOrigin ?: return
        board?.remove()
        board = GameAimHeroBoard(origin, boardYaw, hologramConfig).apply {
            spawnIdle(leaderboard.getTopEntries())
        }
    }

    fun startGame(player: Player) {
        if (session != null) { player.sendMessage(LangManager.msg("aimhero.already_playing")); return }
        val origin = boardOrigin ?: run { player.sendMessage(LangManager.msg("aimhero.board_not_set")); return }
        val cfg = plugin.config
        // Difficulty values come from config with these fallbacks. The logic object turns them
        // into the per-target lifespan and the gap between targets as the score changes.
        val logic = GameAimHeroLogic(
            baseLifespanTicks     = cfg.getLong("aimhero.difficulty.baseLifespanTicks", 40L),
            minLifespanTicks      = cfg.getLong("aimhero.difficulty.minLifespanTicks", 12L),
            lifespanStepPerScore  = cfg.getLong("aimhero.difficulty.lifespanStepPerScore", 1L),
            baseGapTicks          = cfg.getLong("aimhero.difficulty.baseGapTicks", 10L),
            minGapTicks           = cfg.getLong("aimhero.difficulty.minGapTicks", 3L),
            gapStepPerScore       = cfg.getLong("aimhero.difficulty.gapStepPerScore", 1L),
            maxMisses             = cfg.getInt("aimhero.difficulty.maxMisses", 5)
        )
        // With no usable start location, the player stands at the board origin facing boardYaw.
        val startLoc = loadStartLocation() ?: origin.clone().apply { yaw = boardYaw; pitch = 0f }
        player.teleport(startLoc)
        // The new board is built first, then the old one is removed and replaced, so only one
        // board's entities remain.
        val b = GameAimHeroBoard(origin, boardYaw, hologramConfig).also { board?.remove(); board = it }
        b.spawnActive(leaderboard.getTopEntries())
        // A clone, so later changes to startLoc cannot move the point targets are placed around.
        session = GameAimHeroSession(player = player, logic = logic, board = b, lockedLocation = startLoc.clone())
        player.sendMessage(LangManager.msg("aimhero.start"))
        player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f)
        spawnNextTarget(session ?: return)
    }

    fun processIdleClick(player: Player, sneaking: Boolean) {
        if (session != null) return
        if (sneaking) startGame(player) else player.sendMessage(LangManager.msg("aimhero.hint_start"))
    }

    // ── Config 관리 ───────────────────────────────────────────────

    fun setStartLocation(player: Player) {
        val loc = player.location
        plugin.config.run {
            set("aimhero.startLocation.world", loc.world?.name)
            set("aimhero.startLocation.x", loc.x)
            set("aimhero.startLocation.y", loc.y)
            set("aimhero.startLocation.z", loc.z)
            set("aimhero.startLocation.yaw", loc.yaw.toDouble())
            set("aimhero.startLocation.pitch", loc.pitch.toDouble())
            set("aimhero.startLocation.enabled", true)
        }
        plugin.saveConfig()
        player.sendMessage(LangManager.msg("aimhero.start_location_set"))
    }

    /**
     * Returns null when the start location is disabled, has no world name, or its world is not
     * loaded.
     */
    private fun loadStartLocation(): Location? {
        val cfg = plugin.config
        if (!cfg.getBoolean("aimhero.startLocation.enabled", false)) return null
        val worldName = cfg.getString("aimhero.startLocation.world") ?: return null
        val world = plugin.server.getWorld(worldName) ?: return null
        return Location(world, cfg.getDouble("aimhero.startLocation.x"), cfg.getDouble("aimhero.startLocation.y"), cfg.getDouble("aimhero.startLocation.z"), cfg.getDouble("aimhero.startLocation.yaw").toFloat(), cfg.getDouble("aimhero.startLocation.pitch").toFloat())
    }

    /**
     * Treats the view as a ray: the dot product gives how far along the view direction the pad
     * lies, so 0.1 to 10 blocks rules out pads behind or far away. Eye at (0,0,0) looking along +x
     * with the pad at (5,0.3,0) gives t = 5, closest point (5,0,0) and a miss distance of 0.3.
     */
    fun isStartPadHit(player: Player): Boolean {
        val origin = boardOrigin ?: return false
        if (player.world != origin.world) return false
        if (session != null) return false
        val padLoc = board?.startPadHitLocation() ?: return false
        val eye = player.eyeLocation
        val dir = eye.direction
        val toPad = padLoc.toVector().subtract(eye.toVector())
        val t = toPad.dot(dir)
        if (t < 0.1 || t > 10.0) return false
        val closest = eye.toVector().add(dir.clone().multiply(t))
        return closest.distance(padLoc.toVector()) <= GameAimHeroBoard.START_PAD_HIT_RADIUS
    }

    // ── 타겟 스폰 ────────────────────────────────────────────────

    private fun spawnNextTarget(s: GameAimHeroSession) {
        // Guards against a spawn scheduled for a session that has since ended or been replaced.
        if (session != s) return
        val cfg = plugin.config
        val minFwd      = cfg.getDouble("aimhero.target.minForward", 8.0)
        val maxFwd      = cfg.getDouble("aimhero.target.maxForward", 13.0)
        val rightSpread = cfg.getDouble("aimhero.target.rightSpread", 2.0)
        val upMin       = cfg.getDouble("aimhero.target.upMin", -0.5)
        val upMax       = cfg.getDouble("aimhero.target.upMax", 2.0)

        val loc = randomLocationRelativeTo(s.lockedLocation, minFwd, maxFwd, rightSpread, upMin, upMax)
        s.board.spawnTarget(loc)

        // The lifespan is read once per target, so score changes during its life do not alter its
        // timing.
        s.targetLifespanTicks = s.logic.currentLifespanTicks()
        s.targetElapsedTicks  = 0

        // Runs every UPDATE_INTERVAL ticks and shrinks the target linearly. With a 40-tick
        // lifespan the fraction is 0.95 after 2 ticks and reaches 0 at tick 40, which counts as a
        // miss.
        s.shrinkTask = object : BukkitRunnable() {
            override fun run() {
                if (session != s) { cancel(); return }
                s.targetElapsedTicks += UPDATE_INTERVAL
                val fraction = 1f - s.targetElapsedTicks.toFloat() / s.targetLifespanTicks
                if (fraction <= 0f) {
                    cancel()
                    handleMiss(s)
                } else {
                    s.board.updateTargetScale(fraction)
                }
            }
        }.runTaskTimer(plugin, UPDATE_INTERVAL, UPDATE_INTERVAL)
    }

    /**
     * Called only from the shrink task once a target has timed out.
     */
    private fun handleMiss(s: GameAimHeroSession) {
        if (session != s) return
        s.board.removeTarget()
        s.logic.registerMiss()
        s.board.updateStatus(s.logic.score, s.logic.misses)
        s.player.playSound(s.player.location, Sound.ENTITY_VILLAGER_NO, 1f, 0.8f)
        // The miss is counted and shown before the game-over check, so the final status includes
        // the last miss.
        if (s.logic.isGameOver()) { endGame(s); return }
        val gap = s.logic.currentGapTicks()
        s.spawnTask = object : BukkitRunnable() {
            override fun run() { if (session != s) return; spawnNextTarget(s) }
        }.runTaskLater(plugin, gap)
    }

    // ── 히트 판정 ─────────────────────────────────────────────────

    fun processClick(player: Player) {
        val s = session ?: return
        if (s.player.uniqueId != player.uniqueId) return

        val radius = s.board.currentHitRadius()
        if (radius <= 0.0) return
        val targetLoc = s.board.currentTargetLocation() ?: return

        val eye = player.eyeLocation
        val dir = eye.direction
        val toTarget = targetLoc.toVector().subtract(eye.toVector())
        val t = toTarget.dot(dir)
        // Same ray test as the start pad, but it reaches 20 blocks and uses the target's current
        // radius.
        if (t < 0.1 || t > 20.0) return

        val closest = eye.toVector().add(dir.clone().multiply(t))
        if (closest.distance(targetLoc.toVector()) > radius) return

        // The shrink task is cancelled first so it cannot also report this target as a miss.
        s.shrinkTask?.cancel()
        s.board.removeTarget()
        s.logic.registerHit()
        s.board.updateStatus(s.logic.score, s.logic.misses)
        player.playSound(player.location, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f)

        val gap = s.logic.currentGapTicks()
        s.spawnTask = object : BukkitRunnable() {
            override fun run() { if (session != s) return; spawnNextTarget(s) }
        }.runTaskLater(plugin, gap)
    }

    // ── 게임 종료 ─────────────────────────────────────────────────

    private fun endGame(s: GameAimHeroSession) {
        s.shrinkTask?.cancel()
        s.spawnTask?.cancel()
        session = null
        s.board.removeTarget()
        s.board.showResult(s.logic.score)
        s.player.sendMessage(LangManager.msg("aimhero.gameover", "%score%" to s.logic.score.toString()))
        s.player.playSound(s.player.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f)

        // The broadcast is sent only when submitScore reports a change in ranking.
        val rankUpdated = leaderboard.submitScore(s.player, s.logic.score)
        s.board.updateRanking(leaderboard.getTopEntries())
        if (rankUpdated) {
            plugin.server.broadcast(LangManager.msgWithComponents("aimhero.new_record", mapOf("%player%" to s.player.displayName()), "%score%" to s.logic.score.toString()))
        }
        // 100 ticks is about 5 seconds at the normal 20 ticks per second. The result display stays
        // up until spawnIdleBoard replaces the board.
        object : BukkitRunnable() {
            override fun run() { spawnIdleBoard() }
        }.runTaskLater(plugin, 100L)
    }

    /**
     * A forced stop submits no score and returns to the idle board at once.
     */
    fun stopGame(requester: Player? = null) {
        val s = session ?: run { requester?.sendMessage(LangManager.msg("aimhero.no_active_game")); return }
        s.shrinkTask?.cancel(); s.spawnTask?.cancel()
        session = null
        s.board.removeTarget()
        s.player.sendMessage(LangManager.msg("aimhero.force_stop", "%score%" to s.logic.score.toString()))
        spawnIdleBoard()
    }

    /**
     * Null unless this player is in the running session; callers use it to hold that player at the
     * start spot.
     */
    fun getLockLocation(player: Player): Location? {
        val s = session ?: return null
        if (s.player.uniqueId != player.uniqueId) return null
        return s.lockedLocation
    }

    // ── 유틸 ──────────────────────────────────────────────────────

    private fun randomLocationRelativeTo(base: Location, minFwd: Double, maxFwd: Double, rightSpread: Double, upMin: Double, upMax: Double): Location {
        val yawRad = Math.toRadians(base.yaw.toDouble())
        val rightX = -cos(yawRad); val rightZ = -sin(yawRad)
        val fwdX   = -sin(yawRad); val fwdZ   =  cos(yawRad)
        val fwd    = minFwd + Random.nextDouble() * (maxFwd - minFwd)
        val right  = (Random.nextDouble() * 2 - 1) * rightSpread
        val up     = upMin + Random.nextDouble() * (upMax - upMin)
        return base.clone().apply {
            x += rightX * right + fwdX * fwd
            z += rightZ * right + fwdZ * fwd
            y += up
        }
    }

    /**
     * Maps any yaw, even a negative one, into [0, 360) and rounds to the nearest quarter turn. For
     * -100: -100 % 360 is -100, plus 360 gives 260, which snaps to 270. For 50 the result is 90.
     */
    private fun snapYaw(yaw: Float): Float {
        val n = ((yaw % 360) + 360) % 360
        return when {
            n < 45f || n >= 315f -> 0f
            n < 135f             -> 90f
            n < 225f             -> 180f
            else                 -> 270f
        }
    }


    fun isBoardSet()         = boardOrigin != null
    fun hasActiveSession()   = session != null
    fun getActivePlayerName(): String? = session?.player?.name
    fun getActiveScore(): Int? = session?.logic?.score

    /**
     * Also used before moving the board and before a rebuild. It leaves boardOrigin set, so the
     * board can be rebuilt from it.
     */
    fun cleanUp() {
        session?.shrinkTask?.cancel()
        session?.spawnTask?.cancel()
        session = null
        board?.remove()
        board = null
        loadedChunkKey?.let { (cx, cz) -> boardOrigin?.world?.setChunkForceLoaded(cx, cz, false) }
        loadedChunkKey = null
    }

    /**
     * Background must be "#" plus eight characters, though the characters themselves are not
     * checked. Booleans accept only true or false. Billboard must name a Display.Billboard
     * constant and is stored in upper case. The numeric keys must parse as floats.
     */
    fun setHologramProperty(property: String, value: String): Boolean {
        val cfg  = plugin.config
        val path = "aimhero.hologram.${property.lowercase()}"
        val ok = when (property.lowercase()) {
            "background" -> if (value.startsWith("#") && value.length == 9) { cfg.set(path, value); true } else false
            "textshadow","bold" -> { value.lowercase().toBooleanStrictOrNull()?.let { cfg.set(path, it); true } ?: false }
            "billboard"  -> { try { Display.Billboard.valueOf(value.uppercase()); cfg.set(path, value.uppercase()); true } catch (e: Exception) { false } }
            "rotate","scale","rotatepitch" -> { value.toFloatOrNull()?.let { cfg.set(path, it); true } ?: false }
            else -> false
        }
        if (!ok) return false
        // On success it saves, then reloads everything. That respawns the idle board with the new
        // hologram settings, but not during a running game.
        plugin.saveConfig(); loadConfig(); return true
    }

    /**
     * Checked only while idle and with the board chunk loaded, since unloaded entities could look
     * dead. A lost base entity triggers a full teardown and a rebuild from config.
     */
    fun validateBoard() {
        if (!isBoardSet()) return
        if (hasActiveSession()) return
        val origin = boardOrigin ?: return
        if (!origin.world.isChunkLoaded(origin.blockX shr 4, origin.blockZ shr 4)) return
        val b = board ?: return
        if (b.isBaseDead()) {
            plugin.logger.warning("[hanMinigame] 에임히어로 보드 엔티티 유실 감지! 자동 복구를 수행합니다.")
            cleanUp()
            loadConfig()
        }
    }

    /**
     * Tick period of the shrink task; it is also the step added to the elapsed count on each run.
     */
    companion object {
        private const val UPDATE_INTERVAL = 2L
    }
}
