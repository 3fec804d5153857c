/*
 * Builds and drives a floating keypad board for a number-guessing baseball game, using display
 * entities placed around an origin location and rotated by a board yaw. spawnIdle or spawnActive
 * creates a 4×3 grid of block-and-label buttons, text panels above the grid and a ranking panel to
 * the side, and keeps every entity in fields. update, showResult and updateRanking only rewrite
 * text on those stored displays, and pressButton animates one cell. remove deletes all entities
 * and clears the references; after that the update methods do nothing and isBaseDead reports true.
 */
package com.obnenor.minigame.baseball

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.MinigamePlugin.Companion.applyAntiDespawn
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Color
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
import kotlin.math.cos
import kotlin.math.sin

/**
 * origin is the centre of the button grid and the base point for the panels; boardYaw, in degrees,
 * sets the grid's right and forward axes and the yaw given to each panel display.
 */
class GameBaseballBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig()
) {

    /**
     * Indexed [row][column], with rows 0..3 and columns 0..2 matching the keypad layout in
     * getButtonText; entries are null until a spawn method runs and become null again after
     * remove.
     */
    private val cellBlocks = Array(4) { arrayOfNulls<BlockDisplay>(3) }
    private val cellTexts  = Array(4) { arrayOfNulls<TextDisplay>(3) }
    /**
     * Panel references; historyDisplay is only set by spawnActive, so on a fresh board after
     * spawnIdle it stays null and update skips it.
     */
    private var titleDisplay: TextDisplay? = null
    private var inputDisplay: TextDisplay? = null
    private var historyDisplay: TextDisplay? = null
    private var ctrlDisplay: TextDisplay? = null
    private var rankingDisplay: TextDisplay? = null

    companion object {
        /**
         * Centre-to-centre spacing of cells; with BLOCK_S at 0.48 this leaves a 0.07 gap between
         * neighbouring buttons.
         */
        const val STEP  = 0.55
        const val BLOCK_H = 0.14
        private const val BLOCK_S = 0.48f

        private val ID_QUAT = Quaternionf()
        /**
         * Shifts the block display by half its width on x and z, here -0.24 on each axis, so the
         * block is centred on its spawn location instead of starting from a corner there.
         */
        private val BLOCK_OFFSET   = Vector3f(-BLOCK_S / 2f, 0f, -BLOCK_S / 2f)
        private val BLOCK_SCALE    = Vector3f(BLOCK_S, BLOCK_H.toFloat(), BLOCK_S)
        private val TEXT_SCALE    = Vector3f(0.40f, 0.40f, 0.01f)
        private val UI_SCALE      = Vector3f(0.60f, 0.60f, 0.01f)
        private val RANKING_SCALE = Vector3f(0.55f, 0.55f, 0.01f)
        /**
         * Block and sky light of 15, so the board looks the same in dark areas.
         */
        private val FULL_BRIGHT   = Display.Brightness(15, 15)
        /**
         * Fully transparent ARGB, so button labels have no background box.
         */
        private val TRANSPARENT   = Color.fromARGB(0)

        /**
         * Only the two outer bottom cells get their own colour: (3,0) is DEL in red and (3,2) is
         * submit in lime. Every other cell, including 0 at (3,1), is light blue.
         */
        fun getButtonMaterial(r: Int, c: Int): Material {
            return if (r == 3 && c == 0) Material.RED_CONCRETE
            else if (r == 3 && c == 2) Material.LIME_CONCRETE
            else Material.LIGHT_BLUE_CONCRETE
        }

        /**
         * Rows 0..2 give the digits 1..9 from left to right, and row 3 gives DEL, 0 and the
         * localised submit label; any position outside the grid yields an empty string.
         */
        fun getButtonText(r: Int, c: Int): String {
            return if (r == 0 && c == 0) "1"
            else if (r == 0 && c == 1) "2"
            else if (r == 0 && c == 2) "3"
            else if (r == 1 && c == 0) "4"
            else if (r == 1 && c == 1) "5"
            else if (r == 1 && c == 2) "6"
            else if (r == 2 && c == 0) "7"
            else if (r == 2 && c == 1) "8"
            else if (r == 2 && c == 2) "9"
            else if (r == 3 && c == 0) "DEL"
            else if (r == 3 && c == 1) "0"
            else if (r == 3 && c == 2) LangManager.raw("baseball.button_submit")
            else ""
        }
    }

    fun spawnIdle(rankEntries: List<GameBaseballLeaderboard.Entry> = emptyList()) {
        // Without a loaded world nothing is spawned and all references stay as they were.
        val w = origin.world ?: return

        // Panels sit 1.6 blocks forward of the origin and are stacked by height: title at 2.5,
        // input at 2.0 and controls at 0.7.
        val nearFwd = 1.6
        titleDisplay = spawnText(w, uiLoc(0.0, nearFwd, 2.5),
            Component.text(LangManager.raw("baseball.hologram_title")).color(TextColor.color(0xFFB7B2)).decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false))

        inputDisplay = spawnText(w, uiLoc(0.0, nearFwd, 2.0),
            Component.text(LangManager.raw("baseball.hologram_input_placeholder")).color(TextColor.color(0xB0BEC5))
                .decoration(TextDecoration.ITALIC, false))

        ctrlDisplay = spawnText(w, uiLoc(0.0, nearFwd, 0.7),
            Component.text(LangManager.raw("baseball.hologram_ctrl_idle")).color(TextColor.color(0xA0D0FF))
                .decoration(TextDecoration.ITALIC, false))

        for (r in 0..3) {
            for (c in 0..2) {
                val blockLoc = gridLoc(r, c)
                // Labels float 0.22 above the block's base (BLOCK_H 0.14 plus 0.08), just over the
                // top face of the slab; pressButton later restores labels to this same height.
                val textLoc = blockLoc.clone().apply { y += (BLOCK_H + 0.08) }

                // initBlock and initText apply the shared transform, brightness and label styling
                // before the material and text are assigned.
                val block = (w.spawnEntity(blockLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).applyAntiDespawn().also { initBlock(it) }
                val text = (w.spawnEntity(textLoc, EntityType.TEXT_DISPLAY) as TextDisplay).applyAntiDespawn().also { initText(it) }

                block.block = getButtonMaterial(r, c).createBlockData()
                text.text(Component.text(getButtonText(r, c)).color(TextColor.color(0xFFFFFF)).decorate(TextDecoration.BOLD))

                cellBlocks[r][c] = block
                cellTexts[r][c]  = text
            }
        }
        spawnRankingPanel(w, rankEntries)
    }

    /**
     * Builds the same grid as spawnIdle, but fills the panels from live game state and adds a
     * history panel at height 1.3 at a slightly smaller scale.
     */
    fun spawnActive(logic: GameBaseballLogic, secondsRemaining: Int, rankEntries: List<GameBaseballLeaderboard.Entry> = emptyList()) {
        val w = origin.world ?: return

        val nearFwd = 1.6
        titleDisplay   = spawnText(w, uiLoc(0.0, nearFwd, 2.5), titleComp())
        inputDisplay   = spawnText(w, uiLoc(0.0, nearFwd, 2.0), inputComp(logic.currentInput))
        historyDisplay = spawnText(w, uiLoc(0.0, nearFwd, 1.3), historyComp(logic.attempts),
            scale = Vector3f(0.50f, 0.50f, 0.01f))
        ctrlDisplay    = spawnText(w, uiLoc(0.0, nearFwd, 0.7), ctrlComp(logic.attemptsCount, secondsRemaining))

        for (r in 0..3) {
            for (c in 0..2) {
                val blockLoc = gridLoc(r, c)
                val textLoc = blockLoc.clone().apply { y += (BLOCK_H + 0.08) }
                val block = (w.spawnEntity(blockLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).applyAntiDespawn().also { initBlock(it) }
                val text = (w.spawnEntity(textLoc, EntityType.TEXT_DISPLAY) as TextDisplay).applyAntiDespawn().also { initText(it) }

                block.block = getButtonMaterial(r, c).createBlockData()
                text.text(Component.text(getButtonText(r, c)).color(TextColor.color(0xFFFFFF)).decorate(TextDecoration.BOLD))

                cellBlocks[r][c] = block
                cellTexts[r][c]  = text
            }
        }
        spawnRankingPanel(w, rankEntries)
    }

    /**
     * Only rewrites text on existing displays and respawns nothing; each panel that is null is
     * skipped.
     */
    fun update(logic: GameBaseballLogic, secondsRemaining: Int) {
        inputDisplay?.applyText(inputComp(logic.currentInput))
        historyDisplay?.applyText(historyComp(logic.attempts))
        ctrlDisplay?.applyText(ctrlComp(logic.attemptsCount, secondsRemaining))
    }

    /**
     * The history and control panels are left unchanged. The input panel is reused to reveal the
     * secret, and the loss title is a fixed literal string, not a language key.
     */
    fun showResult(won: Boolean, secretStr: String) {
        titleDisplay?.let {
            if (won) {
                it.applyText(Component.text(LangManager.raw("baseball.hologram_win_title")).color(TextColor.color(0xFFD700)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
            } else {
                it.applyText(Component.text("GAME OVER").color(TextColor.color(0xEF9A9A)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
            }
        }
        inputDisplay?.applyText(LangManager.msg("baseball.hologram_answer", "%secret%" to secretStr).color(TextColor.color(0xFFFFFF)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
    }

    fun updateRanking(entries: List<GameBaseballLeaderboard.Entry>) {
        rankingDisplay?.applyText(buildRankingComp(entries))
    }

    /**
     * Entities are removed first, then every reference is set to null, so later update or
     * pressButton calls find nothing and isBaseDead returns true; a second remove call finds only
     * nulls.
     */
    fun remove() {
        for (r in 0..3) {
            for (c in 0..2) {
                cellBlocks[r][c]?.remove()
                cellTexts[r][c]?.remove()
            }
        }
        arrayOf(titleDisplay, inputDisplay, historyDisplay, ctrlDisplay, rankingDisplay).forEach { it?.remove() }
        for (r in 0..3) {
            for (c in 0..2) {
                cellBlocks[r][c] = null
                cellTexts[r][c]  = null
            }
        }
        titleDisplay = null
        inputDisplay = null
        historyDisplay = null
        ctrlDisplay = null
        rankingDisplay = null
    }

    // ── 랭킹 패널 ────────────────────────────────────────────────────────────

    private fun spawnRankingPanel(w: World, entries: List<GameBaseballLeaderboard.Entry>) {
        // Placed 1.6 blocks to the board's right and 1.5 up, with no forward offset, and
        // left-aligned so the names line up.
        rankingDisplay = spawnText(w, uiLoc(1.6, 0.0, 1.5), buildRankingComp(entries), scale = RANKING_SCALE, align = TextDisplay.TextAlignment.LEFT)
    }

    /**
     * Builds the title, then one line per entry in list order; with an empty list it returns the
     * title plus a grey no-records line.
     */
    private fun buildRankingComp(entries: List<GameBaseballLeaderboard.Entry>): net.kyori.adventure.text.Component {
        var comp = Component.text(LangManager.raw("baseball.hologram_ranking_title")).color(TextColor.color(0xFFB7B2)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        if (entries.isEmpty()) return comp.append(Component.newline()).append(Component.text(LangManager.raw("baseball.hologram_no_records")).color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false))

        entries.forEachIndexed { i, entry ->
            val rankColor = when (i) { 0 -> TextColor.color(0xFFD700); 1 -> TextColor.color(0xC0C0C0); 2 -> TextColor.color(0xCD7F32); else -> TextColor.color(0x90A4AE) }
            // Display names are parsed as legacy section-sign text, so colour codes inside a name
            // show as colours rather than literal characters.
            val nameComp = LegacyComponentSerializer.legacySection().deserialize(entry.displayName).decoration(TextDecoration.ITALIC, false)
            comp = comp.append(Component.newline())
                .append(LangManager.msg("baseball.hologram_rank_prefix", "%rank%" to "${i + 1}").color(rankColor).decoration(TextDecoration.ITALIC, false))
                .append(nameComp)
                .append(LangManager.msg("baseball.hologram_rank_score", "%count%" to "${entry.attempts}").color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
        return comp
    }

    // ── 내부 헬퍼 ────────────────────────────────────────────────────────────

    private fun applyHoloBold(comp: net.kyori.adventure.text.Component): net.kyori.adventure.text.Component = if (holoConfig.bold) comp.decorate(TextDecoration.BOLD) else comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    /**
     * Common spawner for every panel. Yaw is boardYaw plus the configured rotation, wrapped with
     * Kotlin's %, which keeps a negative sum negative (for example -30 plus -350 gives -20). Each
     * axis of the scale is multiplied by holoConfig.scale, so UI_SCALE 0.6 with a config scale of
     * 2 becomes 1.2.
     */
    private fun spawnText(w: World, loc: Location, comp: net.kyori.adventure.text.Component, scale: Vector3f = UI_SCALE, align: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER): TextDisplay {
        val e = (w.spawnEntity(loc.clone().also { it.yaw = (boardYaw + holoConfig.rotateYaw) % 360f; it.pitch = holoConfig.rotatePitch }, EntityType.TEXT_DISPLAY) as TextDisplay).applyAntiDespawn()
        e.alignment = align; e.lineWidth = 400; e.billboard = holoConfig.billboard
        // A configured background with zero alpha means the client's default background is used;
        // any other alpha applies the configured colour.
        if (holoConfig.backgroundColor.alpha == 0) e.isDefaultBackground = true else { e.isDefaultBackground = false; e.backgroundColor = holoConfig.backgroundColor }
        e.isShadowed = holoConfig.textShadow; e.brightness = FULL_BRIGHT
        e.transformation = Transformation(Vector3f(), ID_QUAT, Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale), ID_QUAT)
        e.text(applyHoloBold(comp)); return e
    }

    /**
     * Every text change goes through applyHoloBold, so the configured bold setting is applied
     * again on each update, not only at spawn.
     */
    private fun TextDisplay.applyText(comp: net.kyori.adventure.text.Component) { text(applyHoloBold(comp)) }

    /**
     * Button blocks are slabs 0.48 wide and 0.14 tall, centred on the cell location.
     */
    private fun initBlock(e: BlockDisplay) { e.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT); e.brightness = FULL_BRIGHT }
    /**
     * Button labels use their own fixed style (centre billboard, transparent background, no
     * shadow) and ignore holoConfig, unlike the panels.
     */
    private fun initText(e: TextDisplay) {
        e.billboard = Display.Billboard.CENTER; e.alignment = TextDisplay.TextAlignment.CENTER
        e.lineWidth = 200; e.isDefaultBackground = false; e.backgroundColor = TRANSPARENT; e.isShadowed = false; e.brightness = FULL_BRIGHT; e.transformation = Transformation(Vector3f(), ID_QUAT, TEXT_SCALE, ID_QUAT)
    }

    /**
     * Converts a cell to world coordinates using the right axis (-cos, -sin) and the forward axis
     * (-sin, cos). Columns are offset sideways by (c-1)*STEP and rows forward by (1.5-r)*STEP, so
     * row 0 lies furthest forward and row 3 nearest. At yaw 0, right is (-1,0) and forward is
     * (0,1), so cell (0,0) lands at x+0.55, z+0.825 and cell (3,2) at x-0.55, z-0.825.
     */
    private fun gridLoc(r: Int, c: Int): Location {
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(rad); val rZ = -sin(rad)
        val fX = -sin(rad); val fZ = cos(rad)
        return origin.clone().apply { x += rX * (c - 1) * STEP + fX * (1.5 - r) * STEP; z += rZ * (c - 1) * STEP + fZ * (1.5 - r) * STEP }
    }

    /**
     * Uses the same axes as gridLoc but takes free right and forward distances and also raises y
     * by up, which gridLoc never changes.
     */
    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(rad); val rZ = -sin(rad); val fX = -sin(rad); val fZ = cos(rad)
        return origin.clone().apply { x += rX * right + fX * fwd; z += rZ * right + fZ * fwd; y += up }
    }

    private fun titleComp() = Component.text(LangManager.raw("baseball.hologram_title")).color(TextColor.color(0xFFB7B2)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
    /**
     * Shows three slots, each filled with a digit from input or an underscore; input [4, 7]
     * renders as "[  4  7  _  ]", and digits after the third are not shown.
     */
    private fun inputComp(input: List<Int>) = Component.text("[ ${if(input.size>0) " ${input[0]} " else " _ "}${if(input.size>1) " ${input[1]} " else " _ "}${if(input.size>2) " ${input[2]} " else " _ "} ]").color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
    /**
     * Shows at most the last five attempts but numbers them by their place in the full list; with
     * eight attempts the lines are numbered 4 through 8.
     */
    private fun historyComp(attempts: List<GameBaseballLogic.Attempt>): net.kyori.adventure.text.Component {
        if (attempts.isEmpty()) return Component.text(LangManager.raw("baseball.hologram_history_empty")).color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false)
        var comp: net.kyori.adventure.text.Component = Component.empty()
        // The result text checks isOut before the counts, while the colour checks strike == 3
        // first: gold for three strikes, red for an out and near-white otherwise. Lines after the
        // first are joined with newlines.
        attempts.takeLast(5).forEachIndexed { i, att ->
            val line = LangManager.msg("baseball.hologram_history_line", "%idx%" to "${attempts.size - attempts.takeLast(5).size + i + 1}", "%guess%" to att.guess).color(TextColor.color(0xB0BEC5))
                .append(Component.text(if (att.isOut) "OUT" else "${att.strike}S ${att.ball}B").color(if (att.strike == 3) TextColor.color(0xFFD700) else if (att.isOut) TextColor.color(0xEF9A9A) else TextColor.color(0xECEFF1)).decorate(TextDecoration.BOLD))
            comp = if (i == 0) line else comp.append(Component.newline()).append(line)
        }
        return comp.decoration(TextDecoration.ITALIC, false)
    }
    /**
     * The maximum shown is always the literal 9, whatever the game logic holds.
     */
    private fun ctrlComp(attemptsCount: Int, seconds: Int) = LangManager.msg("baseball.hologram_ctrl_active", "%attempts%" to "$attemptsCount", "%max%" to "9", "%seconds%" to "$seconds").color(TextColor.color(0xB0BEC5)).decoration(TextDecoration.ITALIC, false)

    // ── 버튼 클릭 애니메이션 ─────────────────────────────────────────────────

    fun pressButton(r: Int, c: Int, plugin: MinigamePlugin) {
        // Returns without animating when the board has not been spawned or has been removed.
        val block = cellBlocks[r][c] ?: return
        val text = cellTexts[r][c] ?: return

        // Pressed colours are darker shades that match each button's normal colour group.
        val pressMat = when { r == 3 && c == 0 -> Material.RED_TERRACOTTA; r == 3 && c == 2 -> Material.GREEN_CONCRETE; else -> Material.BLUE_CONCRETE }

        block.block = pressMat.createBlockData()
        // A press sinks the block by 0.06 by moving it down, keeping the same centring and size.
        block.transformation = Transformation(Vector3f(BLOCK_OFFSET.x, -0.06f, BLOCK_OFFSET.z), ID_QUAT, BLOCK_SCALE, ID_QUAT)

        // Both locations are computed anew because gridLoc returns a fresh clone on each call; the
        // label drops to 0.16, which is 0.06 below its resting height of 0.22.
        val originalTextLoc = gridLoc(r, c).apply { y += (BLOCK_H + 0.08) }
        val pressedTextLoc = gridLoc(r, c).apply { y += 0.16 }
        text.teleport(pressedTextLoc)

        // Three ticks later the block and label are restored, but only if those entities still
        // exist, because the board may have been removed in the meantime.
        object : BukkitRunnable() {
            override fun run() {
                if (block.isValid && !block.isDead) { block.block = getButtonMaterial(r, c).createBlockData(); block.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT) }
                if (text.isValid && !text.isDead) text.teleport(originalTextLoc)
            }
        }.runTaskLater(plugin, 3L)
    }

    /**
     * Cell (0,0) serves as the probe for the whole board: a null reference (never spawned, or
     * removed) counts as dead, and so does an invalid or dead entity.
     */
    fun isBaseDead() = cellBlocks[0][0]?.let { !it.isValid || it.isDead } ?: true
}
