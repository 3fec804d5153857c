/*
 * Builds and drives the floating display for a reaction-time minigame: text displays for the
 * title, controls, status and a ranking panel, plus a block display that acts as the target. Every
 * entity is placed relative to one origin and turned by the board yaw through uiLoc, so the layout
 * rotates as a whole. One of the two spawn methods creates the entities and stores them in
 * nullable fields. The show methods then recolour the target and rewrite the status text,
 * updateRanking rewrites only the panel, and remove deletes everything and clears the fields.
 */
package com.obnenor.minigame.reaction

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
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * The constructor holds only placement and styling. No entity exists until spawnIdle or
 * spawnActive runs.
 */
class GameReactionBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig()
) {

    companion object {
        const val TARGET_FWD  = 2.0
        const val TARGET_UP   = 1.0
        const val HIT_RADIUS  = 0.6
        /**
         * This is the edge length of the target cube in blocks, and it feeds both TARGET_OFFSET
         * and TARGET_SCALE.
         */
        private const val TARGET_S = 0.9f

        private val ID_QUAT = Quaternionf()
        /**
         * A block display draws its block from the entity position toward positive x, y and z.
         * Shifting it back by half the size (-0.45 on each axis) centres the 0.9 cube on
         * targetLoc, so targetHitLocation points at the cube's middle.
         */
        private val TARGET_OFFSET = Vector3f(-(TARGET_S / 2), -(TARGET_S / 2), -(TARGET_S / 2))
        private val TARGET_SCALE  = Vector3f(TARGET_S, TARGET_S, TARGET_S)
        /**
         * The z scale is 0.01, so these text panels are flat in depth.
         */
        private val UI_SCALE      = Vector3f(0.6f, 0.6f, 0.01f)
        private val STATUS_SCALE  = Vector3f(0.8f, 0.8f, 0.01f)
        private val RANKING_SCALE = Vector3f(0.55f, 0.55f, 0.01f)
        /**
         * Block light and sky light are both 15, so the displays render fully lit whatever the
         * surrounding lighting.
         */
        private val FULL_BRIGHT   = Display.Brightness(15, 15)
    }

    /**
     * Each field is null before spawning and after remove. Every method that uses one checks for
     * null first, so calls made before spawning do nothing.
     */
    private var titleDisplay:   TextDisplay?  = null
    private var statusDisplay:  TextDisplay?  = null
    private var ctrlDisplay:    TextDisplay?  = null
    private var rankingDisplay: TextDisplay?  = null
    private var targetBlock:    BlockDisplay? = null

    // ── 生命週期 ───────────────────────────────────────────────────────────────

    /** 待機狀態；[rankEntries] 用於立即在排行榜區顯示當前榜單 */
    fun spawnIdle(rankEntries: List<GameReactionLeaderboard.Entry> = emptyList()) {
        // If the origin has no world, nothing is spawned and the fields keep their old values.
        val world = origin.world ?: return
        titleDisplay  = spawnText(world, uiLoc(0.0, 0.0, 2.6), titleComp(),        UI_SCALE)
        ctrlDisplay   = spawnText(world, uiLoc(0.0, 0.0, 2.1),
            Component.text(LangManager.raw("reaction.hologram_ctrl_idle")).color(TextColor.color(0xA0D0FF)).decoration(TextDecoration.ITALIC, false), UI_SCALE)
        statusDisplay = spawnText(world, uiLoc(0.0, 0.0, 1.6), idleStatusComp(),   STATUS_SCALE)
        targetBlock   = MinigamePlugin.applyAntiDespawn(world.spawnEntity(targetLoc(), EntityType.BLOCK_DISPLAY) as BlockDisplay)
            .also { initTarget(it) }
        // In the idle state the target is grey, while spawnActive makes it red. The show methods
        // then switch it to lime on the signal, grey on too early or timeout, and yellow on a
        // result.
        targetBlock?.setBlock(Material.GRAY_CONCRETE.createBlockData())
        spawnRankingPanel(world, rankEntries)
    }

    /** 啟動狀態；[rankEntries] 同上 */
    fun spawnActive(rankEntries: List<GameReactionLeaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        titleDisplay  = spawnText(world, uiLoc(0.0, 0.0, 2.6), titleComp(),        UI_SCALE)
        ctrlDisplay   = spawnText(world, uiLoc(0.0, 0.0, 2.1),
            Component.text(LangManager.raw("reaction.hologram_ctrl_active")).color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false), UI_SCALE)
        statusDisplay = spawnText(world, uiLoc(0.0, 0.0, 1.6), waitingStatusComp(), STATUS_SCALE)
        targetBlock   = MinigamePlugin.applyAntiDespawn(world.spawnEntity(targetLoc(), EntityType.BLOCK_DISPLAY) as BlockDisplay)
            .also { initTarget(it) }
        targetBlock?.setBlock(Material.RED_CONCRETE.createBlockData())
        spawnRankingPanel(world, rankEntries)
    }

    /**
     * The target turns lime and the status text changes to the signalled message.
     */
    fun showSignal() {
        targetBlock?.setBlock(Material.LIME_CONCRETE.createBlockData())
        statusDisplay?.let { applyText(it, signaledStatusComp()) }
    }

    fun showTooEarly() {
        targetBlock?.setBlock(Material.GRAY_CONCRETE.createBlockData())
        statusDisplay?.let {
            applyText(it, Component.text(LangManager.raw("reaction.hologram_too_early"))
                .color(TextColor.color(0xFFADAD)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
    }

    fun showTimeout() {
        targetBlock?.setBlock(Material.GRAY_CONCRETE.createBlockData())
        statusDisplay?.let {
            applyText(it, Component.text(LangManager.raw("reaction.hologram_timeout"))
                .color(TextColor.color(0xFFADAD)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
    }

    /**
     * The result is written into the status text as a plain number, for example 245 shows as
     * "245". The ranking panel formats its scores with grouping instead.
     */
    fun showResult(millis: Long) {
        targetBlock?.setBlock(Material.YELLOW_CONCRETE.createBlockData())
        statusDisplay?.let {
            val c = LangManager.msg("reaction.hologram_result", "%millis%" to "$millis")
                .color(TextColor.color(0xA8E6CF))
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false)
            applyText(it, c)
        }
    }

    /** 僅更新排行榜面板文字，不觸碰其他顯示實體 */
    fun updateRanking(entries: List<GameReactionLeaderboard.Entry>) {
        rankingDisplay?.let { applyText(it, buildRankingComp(entries)) }
    }

    /**
     * Every entity is removed before its field is cleared, so a later isBaseDead call returns
     * true.
     */
    fun remove() {
        targetBlock?.remove()
        listOf(titleDisplay, statusDisplay, ctrlDisplay, rankingDisplay).forEach { it?.remove() }
        targetBlock   = null
        titleDisplay  = null
        statusDisplay = null
        ctrlDisplay   = null
        rankingDisplay = null
    }

    /**
     * Only the target block is checked. A missing, invalid or dead target counts as dead, and the
     * text displays are never checked.
     */
    fun isBaseDead(): Boolean {
        val bd = targetBlock ?: return true
        return !bd.isValid || bd.isDead
    }

    fun targetHitLocation(): Location = targetLoc()

    // ── 私有輔助 ───────────────────────────────────────────────────────────────

    private fun spawnRankingPanel(world: World, entries: List<GameReactionLeaderboard.Entry>) {
        // Its right offset is 2.4, so with yaw 0 the panel sits 2.4 blocks toward -X from the
        // origin and 1.8 blocks up. The text is left-aligned so that the rank rows line up.
        rankingDisplay = spawnText(
            world, uiLoc(2.4, 0.0, 1.8), buildRankingComp(entries), RANKING_SCALE,
            alignment = TextDisplay.TextAlignment.LEFT
        )
    }

    private fun buildRankingComp(entries: List<GameReactionLeaderboard.Entry>): Component {
        var c: Component = Component.text(LangManager.raw("reaction.hologram_ranking_title"))
            .color(TextColor.color(0xFF8A80)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        // An empty list gives the title followed by a single "no records" line.
        if (entries.isEmpty()) {
            c = c.append(Component.newline())
                .append(Component.text(LangManager.raw("reaction.hologram_no_records"))
                    .color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false))
            return c
        }
        // The list index becomes the shown rank (i + 1). Indexes 0 to 2 get gold, silver and
        // bronze colours, and the rest get grey.
        entries.forEachIndexed { i, entry ->
            val rankColor = when (i) {
                0 -> TextColor.color(0xFFD700)
                1 -> TextColor.color(0xC0C0C0)
                2 -> TextColor.color(0xCD7F32)
                else -> TextColor.color(0x90A4AE)
            }
            // Display names are parsed as legacy section-sign text, so colour codes stored in a
            // name appear as formatting.
            val nameComp = LegacyComponentSerializer.legacySection()
                .deserialize(entry.displayName)
                .decoration(TextDecoration.ITALIC, false)
            // Scores are formatted with Locale.US grouping, so 1234 becomes "1,234" whatever the
            // server locale is.
            c = c.append(Component.newline())
                .append(LangManager.msg("reaction.hologram_rank_prefix", "%rank%" to "${i + 1}").color(rankColor).decoration(TextDecoration.ITALIC, false))
                .append(nameComp)
                .append(LangManager.msg("reaction.hologram_rank_score", "%millis%" to "%,d".format(Locale.US, entry.millis)).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
        return c
    }

    /**
     * When bold is off, only the root is forced to non-bold. Appended children that set bold
     * themselves, such as the ranking scores, stay bold.
     */
    private fun applyHoloBold(comp: Component): Component =
        if (holoConfig.bold) comp.decorate(TextDecoration.BOLD)
        else comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    private fun spawnText(world: World, loc: Location, comp: Component, scale: Vector3f,
                          alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER): TextDisplay {
        val spawnLoc = loc.clone().apply {
            // The config yaw offset is added and wrapped with %, for example 350 + 20 gives 10.
            // Kotlin's % keeps the sign, so a negative sum stays negative.
            this.yaw   = ((boardYaw + holoConfig.rotateYaw) % 360f)
            this.pitch = holoConfig.rotatePitch
        }
        val e = MinigamePlugin.applyAntiDespawn(world.spawnEntity(spawnLoc, EntityType.TEXT_DISPLAY) as TextDisplay)
        e.alignment = alignment
        e.lineWidth = 400
        e.billboard = holoConfig.billboard
        // A fully transparent configured colour is taken to mean "use the default background", not
        // an invisible one.
        if (holoConfig.backgroundColor.alpha == 0) {
            e.isDefaultBackground = true
        } else {
            e.isDefaultBackground = false
            e.backgroundColor = holoConfig.backgroundColor
        }
        e.isShadowed = holoConfig.textShadow
        e.brightness = FULL_BRIGHT
        // The base scale is multiplied by the global config scale on every axis, so UI_SCALE 0.6
        // with a config scale of 1.5 gives 0.9.
        e.transformation = Transformation(
            Vector3f(),
            ID_QUAT,
            Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale),
            ID_QUAT
        )
        e.text(applyHoloBold(comp))
        return e
    }

    private fun applyText(e: TextDisplay, comp: Component) { e.text(applyHoloBold(comp)) }

    private fun initTarget(e: BlockDisplay) {
        e.transformation = Transformation(TARGET_OFFSET, ID_QUAT, TARGET_SCALE, ID_QUAT)
        e.brightness = FULL_BRIGHT
    }

    /**
     * The target sits 2 blocks forward of the origin and 1 block up, with no sideways offset.
     */
    private fun targetLoc() = uiLoc(0.0, TARGET_FWD, TARGET_UP)

    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        // The right vector is (-cos, -sin) and the forward vector is (-sin, cos). With yaw 0,
        // forward is +Z and right is -X, so uiLoc(2.4, 0, 1.8) lands at x - 2.4, z unchanged.
        val yr = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(yr); val rZ = -sin(yr)
        val fX = -sin(yr); val fZ = cos(yr)
        return origin.clone().also { l ->
            l.x += rX * right + fX * fwd
            l.z += rZ * right + fZ * fwd
            // Height is added straight to y and does not depend on the yaw.
            l.y += up
        }
    }

    private fun titleComp() = Component.text(LangManager.raw("reaction.hologram_title"))
        .color(TextColor.color(0xFF8A80)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)

    private fun idleStatusComp() = Component.text(LangManager.raw("reaction.hologram_idle"))
        .color(TextColor.color(0xB0BEC5)).decoration(TextDecoration.ITALIC, false)

    private fun waitingStatusComp() = Component.text(LangManager.raw("reaction.hologram_waiting"))
        .color(TextColor.color(0xFFD3A5)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)

    private fun signaledStatusComp() = Component.text(LangManager.raw("reaction.hologram_signaled"))
        .color(TextColor.color(0xA8E6CF)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
}
