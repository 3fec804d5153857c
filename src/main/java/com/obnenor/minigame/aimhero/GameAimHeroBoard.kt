/*
 * Builds an in-world board for an aim minigame from text display entities and block display cubes,
 * each placed relative to an origin and a board yaw. Callers spawn either the idle layout (title,
 * controls, status, ranking and a cyan start pad) or the active layout. During play they spawn a
 * lime target, shrink it with updateTargetScale, read its location and hit radius for hit tests,
 * and push score updates. showResult and remove finish the game. Every entity reference sits in a
 * nullable field shared by all methods, and an update aimed at a null field does nothing.
 */
package com.obnenor.minigame.aimhero

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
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
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * A holographic game board displayed via TextDisplay entities and a BlockDisplay target.
 *
 * Text displays use a near-zero scale on the depth axis.
 */
class GameAimHeroBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig()
) {

    private var titleDisplay: TextDisplay? = null
    private var statusDisplay: TextDisplay? = null
    private var ctrlDisplay: TextDisplay? = null
    private var rankingDisplay: TextDisplay? = null
    private var targetBlock: BlockDisplay? = null
    /**
     * Holds the clamped fraction last applied to the target, which currentHitRadius reads; it is
     * reset to 0 in removeTarget, so the radius is 0 while no target exists.
     */
    private var targetScaleFraction: Float = 0f
    private var startPadBlock: BlockDisplay? = null

    companion object {
        /**
         * These are target edge lengths in blocks: a fraction of 0.5 gives 0.45, and a fraction of
         * 0.03 gives 0.027, which is raised to 0.05.
         */
        const val MAX_SCALE = 0.9f
        const val MIN_SCALE = 0.05f
        /**
         * Multiplied by the scale fraction, so a full-size target (half-edge 0.45) has a hit
         * radius of 0.55.
         */
        const val HIT_RADIUS_BASE = 0.55
        /**
         * These are offsets fed to uiLoc: the pad sits 2.5 blocks along the board's facing
         * direction and 1 block up.
         */
        const val START_PAD_FWD = 2.5
        const val START_PAD_UP  = 1.0
        const val START_PAD_HIT_RADIUS = 0.6

        private val ID_QUAT = Quaternionf()
        /**
         * Each panel scale is multiplied by holoConfig.scale in spawnText before it is applied.
         */
        private val UI_SCALE = Vector3f(0.6f, 0.6f, 0.01f)
        private val STATUS_SCALE = Vector3f(0.8f, 0.8f, 0.01f)
        private val RANKING_SCALE = Vector3f(0.55f, 0.55f, 0.01f)
        /**
         * Block light and sky light are both set to 15, so world lighting never darkens the
         * displays.
         */
        private val FULL_BRIGHT = Display.Brightness(15, 15)
    }

    /**
     * Assigns fresh entities to the fields without removing earlier ones; remove() reaches only
     * the entities currently referenced.
     */
    fun spawnIdle(rankEntries: List<GameAimHeroLeaderboard.Entry> = emptyList()) {
        // When the origin has no world, nothing is spawned and the fields keep their previous
        // values.
        val world = origin.world ?: return
        // Title, controls and status are stacked at 2.6, 2.1 and 1.6 blocks above the origin,
        // centred on the board.
        titleDisplay = spawnText(world, uiLoc(0.0, 0.0, 2.6), titleComp(), UI_SCALE)
        val ctrlBase = Component.text(LangManager.raw("aimhero.hologram_ctrl_idle"))
            .color(TextColor.color(0xA0D0FF))
        ctrlDisplay = spawnText(world, uiLoc(0.0, 0.0, 2.1), ctrlBase.decoration(TextDecoration.ITALIC, false), UI_SCALE)
        statusDisplay = spawnText(world, uiLoc(0.0, 0.0, 1.6), idleStatusComp(), STATUS_SCALE)
        spawnRankingPanel(world, rankEntries)

        // Cyan pad block marking the start location
        val padBlock = MinigamePlugin.applyAntiDespawn(
            world.spawnEntity(startPadLoc(), EntityType.BLOCK_DISPLAY) as BlockDisplay
        )
        padBlock.brightness = FULL_BRIGHT
        padBlock.block = Material.CYAN_CONCRETE.createBlockData()
        // A block display renders from its corner, so translating by minus half the 0.9 edge
        // centres the cube on the entity location.
        val padHalf = 0.45f
        padBlock.transformation = Transformation(
            Vector3f(-padHalf, -padHalf, -padHalf), ID_QUAT,
            Vector3f(0.9f, 0.9f, 0.9f), ID_QUAT
        )
        startPadBlock = padBlock
    }

    /** World location of the start pad, used for hit detection. */
    fun startPadHitLocation(): Location = startPadLoc()

    /**
     * In the active layout the controls line moves above the title, to 3.2, and the status starts
     * at 0 and 0; no start pad is spawned here.
     */
    fun spawnActive(rankEntries: List<GameAimHeroLeaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        titleDisplay = spawnText(world, uiLoc(0.0, 0.0, 2.6), titleComp(), UI_SCALE)
        val ctrlActive = Component.text(LangManager.raw("aimhero.hologram_ctrl_active"))
            .color(TextColor.color(0x78909C))
        ctrlDisplay = spawnText(world, uiLoc(0.0, 0.0, 3.2), ctrlActive.decoration(TextDecoration.ITALIC, false), UI_SCALE)
        statusDisplay = spawnText(world, uiLoc(0.0, 0.0, 1.6), statusComp(0, 0), STATUS_SCALE)
        spawnRankingPanel(world, rankEntries)
    }

    fun updateStatus(score: Int, misses: Int) {
        statusDisplay?.let { applyText(it, statusComp(score, misses)) }
    }

    fun spawnTarget(loc: Location) {
        val world = origin.world ?: return
        // The previous target is removed first, so only one target entity is tracked at a time.
        targetBlock?.remove()
        val block = MinigamePlugin.applyAntiDespawn(
            world.spawnEntity(loc, EntityType.BLOCK_DISPLAY) as BlockDisplay
        )
        block.brightness = FULL_BRIGHT
        block.block = Material.LIME_CONCRETE.createBlockData()
        targetBlock = block
        // Starts at full size, which also sets the fraction to 1 and the hit radius to 0.55.
        updateTargetScale(1f)
    }

    fun updateTargetScale(scaleFraction: Float) {
        val block = targetBlock ?: return
        // Out-of-range input is clamped, so 1.4 becomes 1 and -0.2 becomes 0.
        targetScaleFraction = scaleFraction.coerceIn(0f, 1f)
        // A fraction of 0 still draws a 0.05 cube, although currentHitRadius then returns 0.
        val s = (MAX_SCALE * targetScaleFraction).coerceAtLeast(MIN_SCALE)
        // Offsetting by minus half the edge keeps the cube centred on the entity location that
        // currentTargetLocation reports.
        val half = s / 2f
        block.transformation = Transformation(
            Vector3f(-half, -half, -half), ID_QUAT,
            Vector3f(s, s, s), ID_QUAT
        )
    }

    fun removeTarget() {
        targetBlock?.remove()
        targetBlock = null
        targetScaleFraction = 0f
    }

    fun currentTargetLocation(): Location? = targetBlock?.location
    /**
     * The radius shrinks linearly with the fraction: 0.5 gives 0.275.
     */
    fun currentHitRadius(): Double = HIT_RADIUS_BASE * targetScaleFraction

    /**
     * Rewrites the title and status in place; the controls and ranking panels are left unchanged.
     */
    fun showResult(score: Int) {
        titleDisplay?.let { td ->
            val comp = Component.text(LangManager.raw("aimhero.hologram_gameover_title"))
                .color(TextColor.color(0xFFD700))
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false)
            applyText(td, comp)
        }
        statusDisplay?.let { sd ->
            val comp = LangManager.msg("aimhero.hologram_final_score", "%score%" to score.toString())
                .color(TextColor.color(0xFFFFFF))
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false)
            applyText(sd, comp)
        }
    }

    fun updateRanking(entries: List<GameAimHeroLeaderboard.Entry>) {
        rankingDisplay?.let { applyText(it, buildRankingComp(entries)) }
    }

    /**
     * Removes every entity, then clears every field, so a second call finds only nulls and does
     * nothing.
     */
    fun remove() {
        targetBlock?.remove(); startPadBlock?.remove()
        listOf(titleDisplay, statusDisplay, ctrlDisplay, rankingDisplay).forEach { it?.remove() }
        targetBlock = null; startPadBlock = null
        titleDisplay = null; statusDisplay = null; ctrlDisplay = null; rankingDisplay = null
    }

    /**
     * Returns true when the title display was never spawned, has been removed, or its entity is
     * invalid or dead.
     */
    fun isBaseDead(): Boolean = titleDisplay?.let { !it.isValid || it.isDead } ?: true

    private fun spawnRankingPanel(world: World, entries: List<GameAimHeroLeaderboard.Entry>) {
        // The ranking panel sits 2.4 blocks to the board's right and 1.8 up, with its text aligned
        // left.
        rankingDisplay = spawnText(world, uiLoc(2.4, 0.0, 1.8), buildRankingComp(entries), RANKING_SCALE, TextDisplay.TextAlignment.LEFT)
    }

    private fun buildRankingComp(entries: List<GameAimHeroLeaderboard.Entry>): Component {
        val title = Component.text(LangManager.raw("aimhero.hologram_ranking_title"))
            .color(TextColor.color(0xFF8A80))
            .decorate(TextDecoration.BOLD)
            .decoration(TextDecoration.ITALIC, false)

        // An empty list yields the title plus a single placeholder line.
        if (entries.isEmpty()) {
            return title
                .append(Component.newline())
                .append(Component.text(LangManager.raw("aimhero.hologram_no_records"))
                    .color(TextColor.color(0x78909C))
                    .decoration(TextDecoration.ITALIC, false))
        }

        var comp: Component = title
        // Each entry adds one line made of rank prefix, name and score; positions 0 to 2 get
        // distinct colours and every later position shares one.
        entries.forEachIndexed { i, e ->
            val rankColor = when (i) {
                0 -> TextColor.color(0xFFD700)
                1 -> TextColor.color(0xC0C0C0)
                2 -> TextColor.color(0xCD7F32)
                else -> TextColor.color(0x90A4AE)
            }
            // The display name is parsed as legacy section-sign formatting, so colour codes inside
            // it render instead of showing as text.
            val nameComp = LegacyComponentSerializer.legacySection().deserialize(e.displayName)
                .decoration(TextDecoration.ITALIC, false)
            comp = comp
                .append(Component.newline())
                .append(
                    LangManager.msg("aimhero.hologram_rank_prefix", "%rank%" to (i + 1).toString())
                        .color(rankColor)
                        .decoration(TextDecoration.ITALIC, false)
                )
                .append(nameComp)
                .append(
                    LangManager.msg("aimhero.hologram_rank_score", "%score%" to String.format(Locale.US, "%,d", e.score))
                        .color(TextColor.color(0xFFF59D))
                        .decorate(TextDecoration.BOLD)
                        .decoration(TextDecoration.ITALIC, false)
                )
        }
        return comp
    }

    /**
     * When bold is off, bold is set explicitly false on the root component, replacing any bold it
     * had; appended children that decorate bold themselves stay bold.
     */
    private fun applyHoloBold(comp: Component): Component =
        if (holoConfig.bold) comp.decorate(TextDecoration.BOLD)
        else comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    /** Create a text display entity at [loc] with the given [scale] and text [comp]. */
    private fun spawnText(
        world: World,
        loc: Location,
        comp: Component,
        scale: Vector3f,
        alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER,
    ): TextDisplay {
        val textLoc = loc.clone().also {
            // Combines the board yaw with the configured offset, for example 350 + 20 = 370, which
            // becomes 10; pitch comes straight from the config.
            it.yaw = (boardYaw + holoConfig.rotateYaw) % 360f; it.pitch = holoConfig.rotatePitch
        }
        val display = MinigamePlugin.applyAntiDespawn(
            world.spawnEntity(textLoc, EntityType.TEXT_DISPLAY) as TextDisplay
        )
        display.alignment = alignment
        // Text wraps after 400 pixels of line width.
        display.lineWidth = 400
        display.billboard = holoConfig.billboard
        // A configured alpha of 0 selects the default background instead of a fully transparent
        // custom colour.
        if (holoConfig.backgroundColor.alpha == 0) display.isDefaultBackground = true
        else { display.isDefaultBackground = false; display.backgroundColor = holoConfig.backgroundColor }
        display.isShadowed = holoConfig.textShadow
        display.brightness = FULL_BRIGHT
        val s = holoConfig.scale
        // The panel scale is multiplied by the global config scale: 0.6 with a config scale of 1.5
        // gives 0.9.
        val finalScale = Vector3f(scale.x * s, scale.y * s, scale.z * s)
        display.transformation = Transformation(
            Vector3f(), // zero translation = rotate around entity centre
            ID_QUAT,
            finalScale,
            ID_QUAT,
        )
        display.text(applyHoloBold(comp))
        return display
    }

    /**
     * Updated text passes through the same bold rule as spawned text.
     */
    private fun applyText(e: TextDisplay, comp: Component) { e.text(applyHoloBold(comp)) }

    private fun startPadLoc(): Location = uiLoc(0.0, START_PAD_FWD, START_PAD_UP)

    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        val yawRad = Math.toRadians(boardYaw.toDouble())
        // These are unit vectors derived from the yaw: at yaw 0 forward is +Z and right is -X, and
        // at yaw 90 forward is -X and right is -Z.
        val rX = -cos(yawRad); val rZ = -sin(yawRad)
        val fX = -sin(yawRad); val fZ = cos(yawRad)

        return origin.clone().also { loc ->
            loc.x += rX * right + fX * fwd
            loc.z += rZ * right + fZ * fwd
            // The up offset is added straight to Y and is not affected by yaw.
            loc.y += up
        }
    }

    private fun titleComp(): TextComponent =
        Component.text(LangManager.raw("aimhero.hologram_title"))
            .color(TextColor.color(0xFF8A80))
            .decorate(TextDecoration.BOLD)
            .decoration(TextDecoration.ITALIC, false)

    private fun idleStatusComp(): TextComponent =
        Component.text(LangManager.raw("aimhero.hologram_idle"))
            .color(TextColor.color(0xB0BEC5))
            .decoration(TextDecoration.ITALIC, false)

    private fun statusComp(score: Int, misses: Int): Component =
        LangManager.msg("aimhero.hologram_status", "%score%" to score.toString(), "%misses%" to misses.toString())
            .color(TextColor.color(0xB0BEC5))
            .decoration(TextDecoration.ITALIC, false)
}
