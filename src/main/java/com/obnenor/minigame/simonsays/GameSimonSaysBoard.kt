/*
 * Builds and updates the floating Simon Says display around an origin. It shows four coloured tile
 * block displays in a 2×2 grid, plus text displays for a title, a control hint, an optional status
 * line and a ranking panel. spawnIdle or spawnActive creates the entities, the update methods
 * rewrite them in place, and remove deletes them. Every position goes through uiLoc, which turns
 * right, forward and up offsets into world coordinates using the board's yaw. Every text display
 * takes its look from the HologramConfig.
 */
package com.obnenor.minigame.simonsays

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.BlockDisplay
import org.bukkit.entity.Display
import org.bukkit.entity.EntityType
import org.bukkit.entity.TextDisplay
import org.bukkit.scheduler.BukkitRunnable
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * 사이먼 세이즈 보드: 원점을 중심으로 한 2×2 바닥 타일 (row 0 = 앞쪽, col 0 = 왼쪽).
 * 타일 (r,c)의 색상 인덱스는 r * 2 + c.
 */
class GameSimonSaysBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig()
) {

    companion object {
        /** Tile pitch; GameSimonSaysManager.getBoardTile uses the same 1.15. */
        const val STEP = 1.15
        /**
         * A tile width and depth of 1.0 with STEP 1.15 leave a 0.15 gap between neighbours; TILE_H
         * is the plate thickness.
         */
        private const val TILE_S = 1.0f
        private const val TILE_H = 0.06f

        /** Per colour index: red, blue, green, yellow. */
        private val DIM = listOf(Material.RED_TERRACOTTA, Material.BLUE_CONCRETE, Material.GREEN_CONCRETE, Material.ORANGE_TERRACOTTA)
        /**
         * This list must stay in the same order as DIM, because setBlockState indexes both with r
         * * 2 + c: (0,0) red, (0,1) blue, (1,0) green, (1,1) yellow.
         */
        private val LIT = listOf(Material.RED_CONCRETE, Material.LIGHT_BLUE_CONCRETE, Material.LIME_CONCRETE, Material.YELLOW_CONCRETE)

        private val ID_QUAT = Quaternionf()
        /** Centres the tile on its grid location; the plate rises from origin.y. */
        private val TILE_OFFSET = Vector3f(-(TILE_S / 2), 0f, -(TILE_S / 2))
        private val TILE_SCALE  = Vector3f(TILE_S, TILE_H, TILE_S)
        private val UI_SCALE      = Vector3f(0.6f, 0.6f, 0.01f)
        private val STATUS_SCALE  = Vector3f(0.8f, 0.8f, 0.01f)
        private val RANKING_SCALE = Vector3f(0.55f, 0.55f, 0.01f)
        /**
         * Sets block and sky light to their maximum, so the displays look lit whatever the
         * surrounding light.
         */
        private val FULL_BRIGHT   = Display.Brightness(15, 15)
    }

    /**
     * Indexed [row][col]; the entries stay null until spawnTiles runs and again after remove.
     */
    private val tiles = Array(2) { arrayOfNulls<BlockDisplay>(2) }
    private var titleDisplay:   TextDisplay? = null
    /**
     * Only spawnActive creates this display, so in the idle layout updateStatus and the status
     * half of showResult do nothing.
     */
    private var statusDisplay:  TextDisplay? = null
    private var ctrlDisplay:    TextDisplay? = null
    private var rankingDisplay: TextDisplay? = null

    /**
     * Returns without spawning anything if the origin's world is null. The title sits 2.6 above
     * the origin and the hint 2.1 above it, with the ranking panel 2.4 to the right.
     */
    fun spawnIdle(rankEntries: List<GameSimonSaysLeaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        titleDisplay = spawnText(world, uiLoc(0.0, 0.0, 2.6), titleComp(), UI_SCALE)
        ctrlDisplay  = spawnText(world, uiLoc(0.0, 0.0, 2.1),
            Component.text(LangManager.raw("simonsays.hologram_ctrl_idle")).color(TextColor.color(0xA0D0FF)).decoration(TextDecoration.ITALIC, false), UI_SCALE)
        spawnTiles(world)
        spawnRankingPanel(world, rankEntries)
    }

    /**
     * Uses the same layout as idle, plus an initially empty status line at height 1.6 and a
     * different hint colour.
     */
    fun spawnActive(rankEntries: List<GameSimonSaysLeaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        titleDisplay  = spawnText(world, uiLoc(0.0, 0.0, 2.6), titleComp(), UI_SCALE)
        ctrlDisplay   = spawnText(world, uiLoc(0.0, 0.0, 2.1),
            Component.text(LangManager.raw("simonsays.hologram_ctrl_active")).color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false), UI_SCALE)
        statusDisplay = spawnText(world, uiLoc(0.0, 0.0, 1.6), Component.empty(), STATUS_SCALE)
        spawnTiles(world)
        spawnRankingPanel(world, rankEntries)
    }

    fun updateStatus(status: Component) {
        statusDisplay?.let { applyText(it, status.decoration(TextDecoration.ITALIC, false)) }
    }

    /**
     * Swaps the tile's block between its lit and dim material; a tile that has not been spawned is
     * skipped.
     */
    fun setBlockState(r: Int, c: Int, on: Boolean) {
        val idx = r * 2 + c
        tiles[r][c]?.setBlock((if (on) LIT[idx] else DIM[idx]).createBlockData())
    }

    /** The tile sinks 0.06 and comes back after 3 ticks; its colour is left to the manager. */
    fun pressBlockAnimation(plugin: MinigamePlugin, r: Int, c: Int) {
        val block = tiles[r][c] ?: return
        // The -0.06 drop equals TILE_H, so the top of the plate sinks to the origin's height.
        block.transformation = Transformation(
            Vector3f(TILE_OFFSET.x, -0.06f, TILE_OFFSET.z), ID_QUAT, TILE_SCALE, ID_QUAT)
        object : BukkitRunnable() {
            override fun run() {
                // The restore is skipped if the board was removed during the 3 ticks. A second
                // press inside that window schedules another restore to the same resting
                // transform.
                if (block.isValid && !block.isDead)
                    block.transformation = Transformation(TILE_OFFSET, ID_QUAT, TILE_SCALE, ID_QUAT)
            }
        }.runTaskLater(plugin, 3L)
    }

    /**
     * Rewrites the existing title and status in place: a gold title for a win, a light red one for
     * a loss, and the score in the status line.
     */
    fun showResult(won: Boolean, score: Int) {
        titleDisplay?.let {
            applyText(it, Component.text(LangManager.raw("simonsays.hologram_game_over"))
                .color(if (won) TextColor.color(0xFFD700) else TextColor.color(0xFF8A80))
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
        statusDisplay?.let {
            applyText(it, LangManager.msg("simonsays.hologram_result", "%score%" to "$score")
                .color(TextColor.color(0xA8E6CF)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
    }

    fun updateRanking(entries: List<GameSimonSaysLeaderboard.Entry>) {
        rankingDisplay?.let { applyText(it, buildRankingComp(entries)) }
    }

    /** Fields are cleared so a second call does nothing and isBaseDead() reports true. */
    fun remove() {
        for (r in 0..1) for (c in 0..1) { tiles[r][c]?.remove(); tiles[r][c] = null }
        listOf(titleDisplay, statusDisplay, ctrlDisplay, rankingDisplay).forEach { it?.remove() }
        titleDisplay   = null
        statusDisplay  = null
        ctrlDisplay    = null
        rankingDisplay = null
    }

    /** Tile (0, 0) stands for the whole board. */
    fun isBaseDead(): Boolean {
        val base = tiles[0][0] ?: return true
        return !base.isValid || base.isDead
    }

    private fun spawnTiles(world: World) {
        for (r in 0..1) for (c in 0..1) {
            val e = MinigamePlugin.applyAntiDespawn(world.spawnEntity(tileLoc(r, c), EntityType.BLOCK_DISPLAY) as BlockDisplay)
            e.transformation = Transformation(TILE_OFFSET, ID_QUAT, TILE_SCALE, ID_QUAT)
            e.brightness = FULL_BRIGHT
            tiles[r][c] = e
            // setBlockState runs only after the tile is stored, because it looks the tile up in
            // the array; every tile starts dim.
            setBlockState(r, c, false)
        }
    }

    private fun spawnRankingPanel(world: World, entries: List<GameSimonSaysLeaderboard.Entry>) {
        // The panel is left-aligned so rank lines start flush, and it is placed 2.4 to the right
        // of the board at height 1.8.
        rankingDisplay = spawnText(
            world, uiLoc(2.4, 0.0, 1.8), buildRankingComp(entries), RANKING_SCALE,
            alignment = TextDisplay.TextAlignment.LEFT
        )
    }

    private fun buildRankingComp(entries: List<GameSimonSaysLeaderboard.Entry>): Component {
        var c: Component = Component.text(LangManager.raw("simonsays.hologram_ranking_title"))
            .color(TextColor.color(0xFF8A80)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        // With no entries, the panel shows the title and a no-records line instead of ranks.
        if (entries.isEmpty()) {
            c = c.append(Component.newline())
                .append(Component.text(LangManager.raw("simonsays.hologram_no_records"))
                    .color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false))
            return c
        }
        // Ranks 1 to 3 get gold, silver and bronze colours, and the rest are grey; i + 1 turns the
        // zero-based index into the shown rank.
        entries.forEachIndexed { i, entry ->
            val rankColor = when (i) {
                0 -> TextColor.color(0xFFD700)
                1 -> TextColor.color(0xC0C0C0)
                2 -> TextColor.color(0xCD7F32)
                else -> TextColor.color(0x90A4AE)
            }
            // Display names are read as legacy §-formatted text, so colour codes in a stored name
            // render as colours.
            val nameComp = LegacyComponentSerializer.legacySection()
                .deserialize(entry.displayName)
                .decoration(TextDecoration.ITALIC, false)
            // Scores are grouped with US separators; for example, 12345 shows as 12,345.
            c = c.append(Component.newline())
                .append(LangManager.msg("simonsays.hologram_rank_prefix", "%rank%" to "${i + 1}").color(rankColor).decoration(TextDecoration.ITALIC, false))
                .append(nameComp)
                .append(LangManager.msg("simonsays.hologram_rank_score", "%score%" to "%,d".format(Locale.US, entry.score)).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
        return c
    }

    /**
     * Sets the root component's bold state either on or explicitly off, so the config decides it;
     * child components that set bold themselves keep their own setting.
     */
    private fun applyHoloBold(comp: Component): Component =
        if (holoConfig.bold) comp.decorate(TextDecoration.BOLD)
        else comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    private fun spawnText(world: World, loc: Location, comp: Component, scale: Vector3f,
                          alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER): TextDisplay {
        val spawnLoc = loc.clone().apply {
            // The yaw adds the configured rotation to the board's; for example, board 300 plus
            // rotate 90 gives 390 % 360 = 30. The pitch comes from the config alone.
            this.yaw   = ((boardYaw + holoConfig.rotateYaw) % 360f)
            this.pitch = holoConfig.rotatePitch
        }
        val e = MinigamePlugin.applyAntiDespawn(world.spawnEntity(spawnLoc, EntityType.TEXT_DISPLAY) as TextDisplay)
        e.alignment = alignment
        e.lineWidth = 400
        e.billboard = holoConfig.billboard
        // Alpha 0 selects the default background, and any other colour is applied as given; for
        // example, #80000000 gives black with alpha 0x80.
        if (holoConfig.backgroundColor.alpha == 0) {
            e.isDefaultBackground = true
        } else {
            e.isDefaultBackground = false
            e.backgroundColor = holoConfig.backgroundColor
        }
        e.isShadowed = holoConfig.textShadow
        e.brightness = FULL_BRIGHT
        // Only the scale varies: each axis of the preset is multiplied by the configured scale, so
        // UI_SCALE 0.6 × 1.2 gives 0.72.
        e.transformation = Transformation(
            Vector3f(),
            ID_QUAT,
            Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale),
            ID_QUAT
        )
        e.text(applyHoloBold(comp))
        return e
    }

    /**
     * Updates go through here so rewritten text follows the same bold rule as newly spawned text.
     */
    private fun applyText(e: TextDisplay, comp: Component) { e.text(applyHoloBold(comp)) }

    /** Centre of tile (r, c), as GameSimonSaysManager.getBoardTile reads it. */
    private fun tileLoc(r: Int, c: Int) = uiLoc((c - 0.5) * STEP, (0.5 - r) * STEP, 0.0)

    /** Board-relative offsets to world coordinates; yaw 0 faces +Z with right at -X. */
    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        // With yaw 90, the right vector is (0, -1) and forward is (-1, 0) in X/Z, so right points
        // to -Z and forward to -X. In tileLoc, tile (0, 0) lies at right -0.575 and forward 0.575,
        // which is the front-left position.
        val yr = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(yr); val rZ = -sin(yr)
        val fX = -sin(yr); val fZ = cos(yr)
        return origin.clone().also { l ->
            l.x += rX * right + fX * fwd
            l.z += rZ * right + fZ * fwd
            l.y += up
        }
    }

    private fun titleComp() = Component.text(LangManager.raw("simonsays.hologram_title"))
        .color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
}
