/*
 * Renders a 4×4 2048 board in the world as floating display entities: one BlockDisplay slab and
 * one TextDisplay number per cell, plus title, score/time and control text lines and a leaderboard
 * panel. Every position comes from the origin and boardYaw, projected onto a right axis and a
 * forward axis. A board is built by spawnIdle or spawnActive and refreshed through update,
 * showResult and updateRanking. A move plays as animateSlide, which glides blocks over ANIM_TICKS
 * ticks, then finishAnimation, which snaps them back and redraws from the logic. remove despawns
 * everything and nulls the shared references, and each spawn method overwrites those references,
 * so entities from an earlier spawn are only cleaned up if remove ran first.
 */
package com.obnenor.minigame.game2048

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.hologram.HologramConfig
import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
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
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * 2048 游戏的 4×4 浮空展示板
 *
 * 布局（相对看板）：
 *   近侧上方依次为：标题、分数/剩余时间、操作说明
 *   右侧 3 个格距处：排行榜
 *
 * 格子渲染：
 *   - BlockDisplay 缩放 (0.92, 0.28, 0.92)，宽得多、极薄，像真正的方块板
 *   - 方块顶面朝上，等效高度约 0.28 格
 *   - TextDisplay 固定浮在方块底面上方 0.36 格处（顶面上方 0.08 格）
 *   - 格子步长 1.05
 */
class Game2048Board(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig(),
) {

    companion object {
        /** 格子中心间距（世界格） */
        const val STEP = 1.05

        /** 渲染方块高度（世界格），用于让文字悬空于其上而非嵌入其中 */
        const val BLOCK_H = 0.28

        /**
         * Length of the slide interpolation in ticks, passed to interpolationDuration in
         * animateSlide.
         */
        const val ANIM_TICKS = 5

        // ── JOML 常量（对象属性，安全）──
        private const val BLOCK_S = 0.92f
        /**
         * These JOML objects are shared by every entity's Transformation, so mutating one would
         * change later transformations.
         */
        private val ID_QUAT   = Quaternionf()
        /**
         * Shifts the slab by half its width on x and z so it is centred on the entity location; y
         * stays 0 so its bottom sits at the location.
         */
        private val BLOCK_OFFSET  = Vector3f(-BLOCK_S / 2f, 0f, -BLOCK_S / 2f)
        private val BLOCK_SCALE   = Vector3f(BLOCK_S, BLOCK_H.toFloat(), BLOCK_S)
        /**
         * A z scale of 0.01 keeps the text display flat.
         */
        private val TEXT_SCALE    = Vector3f(0.8f, 0.8f, 0.01f)
        private val UI_SCALE      = Vector3f(0.6f, 0.6f, 0.01f)
        private val RANKING_SCALE = Vector3f(0.55f, 0.55f, 0.01f)
        /**
         * Block and sky light at 15 so displays render lit regardless of their surroundings.
         */
        private val FULL_BRIGHT   = Display.Brightness(15, 15)
        /**
         * ARGB 0, used as the cell label background so nothing is drawn behind the numbers.
         */
        private val TRANSPARENT   = Color.fromARGB(0)

        /** 根据格子坐标返回对应的方向；非特殊格返回 null */
        fun zoneOf(r: Int, c: Int): Game2048Logic.Direction? = when {
            // Only the two middle cells of each edge map to a direction; the corners and the four
            // inner cells return null, e.g. (0,1) gives UP and (1,1) gives null.
            r == 0 && (c == 1 || c == 2) -> Game2048Logic.Direction.UP
            r == 3 && (c == 1 || c == 2) -> Game2048Logic.Direction.DOWN
            c == 0 && (r == 1 || r == 2) -> Game2048Logic.Direction.LEFT
            c == 3 && (r == 1 || r == 2) -> Game2048Logic.Direction.RIGHT
            else -> null
        }

        /** 按数字分色（低位白 → 高位紫） */
        fun tileMaterial(v: Int): Material = when {
            // Each bound is an upper limit, so a value that is not a power of two falls into the
            // next band (3 gives LIGHT_GRAY), and every value above 1024 is purple.
            v == 0    -> Material.GRAY_CONCRETE
            v <= 2    -> Material.WHITE_CONCRETE
            v <= 4    -> Material.LIGHT_GRAY_CONCRETE
            v <= 8    -> Material.ORANGE_CONCRETE
            v <= 16   -> Material.ORANGE_TERRACOTTA
            v <= 32   -> Material.TERRACOTTA
            v <= 64   -> Material.RED_TERRACOTTA
            v <= 128  -> Material.LIGHT_BLUE_CONCRETE
            v <= 256  -> Material.BLUE_CONCRETE
            v <= 512  -> Material.LIME_CONCRETE
            v <= 1024 -> Material.GREEN_CONCRETE
            else      -> Material.PURPLE_CONCRETE
        }

        /** 根据数字大小返回对应文字颜色 */
        fun tileTextColor(v: Int): TextColor = when {
            // 0 also gets white here, but refreshTile draws no text for 0.
            v <= 64   -> TextColor.color(0xFFFFFF)
            v <= 256  -> TextColor.color(0xFFF59D)
            v <= 1024 -> TextColor.color(0xC8F0C8)
            else      -> TextColor.color(0xE8C8FF)
        }
    }

    /**
     * Indexed [row][col]; slots are null before a spawn and after remove, which is why every
     * access is null-safe.
     */
    private val cellBlocks = Array(4) { arrayOfNulls<BlockDisplay>(4) }
    private val cellTexts  = Array(4) { arrayOfNulls<TextDisplay>(4) }
    private var titleDisplay: TextDisplay? = null
    private var scoreDisplay: TextDisplay? = null
    private var ctrlDisplay: TextDisplay? = null
    private var rankingDisplay: TextDisplay? = null

    // ── 生命周期 ─────────────────────────────────────────────────

    fun spawnIdle(rankEntries: List<Game2048Leaderboard.Entry> = emptyList()) {
        // Without a world nothing is spawned and the fields keep their previous values.
        val world = origin.world ?: return
        // Rows sit at forward (1.5 - r) steps, so -1.5 steps places the UI column above the centre
        // of the row-3 edge.
        val uiFwd = -(STEP * 1.5)
        titleDisplay   = spawnText(world, uiLoc(0.0, uiFwd, 1.9),
            Component.text(LangManager.raw("game2048.hologram_title")).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        // The idle layout has no score line, so scoreDisplay stays null and update leaves it
        // untouched.
        ctrlDisplay    = spawnText(world, uiLoc(0.0, uiFwd, 1.0),
            Component.text(LangManager.raw("game2048.hologram_ctrl_idle")).color(TextColor.color(0xA0D0FF)).decoration(TextDecoration.ITALIC, false))
        for (r in 0..3) for (c in 0..3) {
            val blockLoc = gridLoc(r, c)
            // BLOCK_H + 0.08 puts the label 0.08 above the slab's top face.
            val textLoc  = blockLoc.clone().apply { y += BLOCK_H + 0.08 }
            val block = (world.spawnEntity(blockLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).let { MinigamePlugin.applyAntiDespawn(it) }.also { initBlock(it) }
            val text  = (world.spawnEntity(textLoc,  EntityType.TEXT_DISPLAY)  as TextDisplay).let  { MinigamePlugin.applyAntiDespawn(it) }.also { initText(it)  }
            // Gray matches tileMaterial(0), so the idle board looks empty.
            block.block = Material.GRAY_CONCRETE.createBlockData()
            text.text(Component.empty())
            cellBlocks[r][c] = block
            cellTexts[r][c]  = text
        }
        spawnRankingPanel(world, rankEntries)
    }

    fun spawnActive(logic: Game2048Logic, secondsRemaining: Int, rankEntries: List<Game2048Leaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        val uiFwd = -(STEP * 1.5)
        titleDisplay   = spawnText(world, uiLoc(0.0, uiFwd, 1.9), titleComp())
        // The score starts as 0 but is replaced right away by the update call below.
        scoreDisplay   = spawnText(world, uiLoc(0.0, uiFwd, 1.45), scoreComp(0, secondsRemaining))
        ctrlDisplay    = spawnText(world, uiLoc(0.0, uiFwd, 1.0), ctrlComp())
        for (r in 0..3) for (c in 0..3) {
            val blockLoc = gridLoc(r, c)
            val textLoc  = blockLoc.clone().apply { y += BLOCK_H + 0.08 }
            cellBlocks[r][c] = (world.spawnEntity(blockLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).let { MinigamePlugin.applyAntiDespawn(it) }.also { initBlock(it) }
            cellTexts[r][c]  = (world.spawnEntity(textLoc,  EntityType.TEXT_DISPLAY)  as TextDisplay).let  { MinigamePlugin.applyAntiDespawn(it) }.also { initText(it)  }
        }
        // initBlock sets no block data, so this call supplies every cell's material and number.
        update(logic, secondsRemaining)
        spawnRankingPanel(world, rankEntries)
    }

    /** 更新分数和所有格子材质（无动画，用于合并后刷新） */
    fun update(logic: Game2048Logic, secondsRemaining: Int) {
        // Reads logic.board as a 4×4 grid in the same [row][col] order as the entity arrays.
        for (r in 0..3) for (c in 0..3) refreshTile(cellBlocks[r][c], cellTexts[r][c], logic.board[r][c])
        scoreDisplay?.applyText(scoreComp(logic.score, secondsRemaining))
    }

    /** 显示游戏结束/获胜标题 */
    fun showResult(won: Boolean) {
        // A null title (nothing spawned) makes this a no-op.
        titleDisplay?.let {
            if (won) {
                it.applyText(
                    Component.text(LangManager.raw("game2048.hologram_win_title")).color(TextColor.color(0xFFF59D))
                        .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
            } else {
                it.applyText(
                    Component.text(LangManager.raw("game2048.hologram_gameover_title")).color(TextColor.color(0xEF9A9A))
                        .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
            }
        }
    }

    /** 刷新右侧排行榜（游戏中实时更新） */
    fun updateRanking(entries: List<Game2048Leaderboard.Entry>) {
        // Does nothing unless a spawn method has created the panel.
        rankingDisplay?.applyText(buildRankingComp(entries))
    }

    // ── 动画 ─────────────────────────────────────────────────────

    /** 开始滑动动画：所有移动方块平滑移向目标格；文字暂时隐藏 */
    fun animateSlide(moves: List<Game2048Logic.TileMove>) {
        // Labels stay in place while blocks move, so they are blanked; update writes them again in
        // finishAnimation.
        for (r in 0..3) for (c in 0..3) cellTexts[r][c]?.text(Component.empty())
        val yawRad = Math.toRadians(boardYaw.toDouble())
        // Same right (-cos, -sin) and forward (-sin, cos) axes as gridLoc; with yaw 0, right is -x
        // and forward is +z.
        val rX = -cos(yawRad).toFloat(); val rZ = -sin(yawRad).toFloat()
        val fX = -sin(yawRad).toFloat(); val fZ =  cos(yawRad).toFloat()
        for (move in moves) {
            // Tiles that stay put are skipped.
            if (move.fromRow == move.toRow && move.fromCol == move.toCol) continue
            // Each entity stays owned by its own cell and is only offset visually; no entity is
            // reassigned to another cell.
            val block = cellBlocks[move.fromRow][move.fromCol] ?: continue
            val dRight = (move.toCol - move.fromCol) * STEP.toFloat()
            // Forward grows as the row index falls, so sliding from (2,1) to (0,1) gives dRight 0
            // and dFwd 2 × 1.05 = 2.1.
            val dFwd   = (move.fromRow - move.toRow) * STEP.toFloat()
            val dx = rX * dRight + fX * dFwd
            val dz = rZ * dRight + fZ * dFwd
            // Delay 0 with a nonzero duration makes the client interpolate from the current
            // transformation to the new translation.
            block.interpolationDelay    = 0
            block.interpolationDuration = ANIM_TICKS
            // Only the translation changes; the scale and rotations keep their base values.
            block.transformation = Transformation(
                Vector3f(BLOCK_OFFSET.x + dx, BLOCK_OFFSET.y, BLOCK_OFFSET.z + dz),
                ID_QUAT, BLOCK_SCALE, ID_QUAT)
        }
    }

    /** 动画结束：瞬间归位 + 刷新材质和文字 */
    fun finishAnimation(logic: Game2048Logic, secondsRemaining: Int) {
        for (r in 0..3) for (c in 0..3) {
            // Duration 0 makes the reset instant, so the block does not visibly slide back.
            cellBlocks[r][c]?.let { it.interpolationDuration = 0; it.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT) }
        }
        // Cells are redrawn at their home slots from the post-move board, which completes the
        // illusion of tiles having moved.
        update(logic, secondsRemaining)
    }

    fun remove() {
        // Entities are removed before the references are cleared so none is lost untracked.
        for (r in 0..3) for (c in 0..3) { cellBlocks[r][c]?.remove(); cellTexts[r][c]?.remove() }
        listOf(titleDisplay, scoreDisplay, ctrlDisplay, rankingDisplay).forEach { it?.remove() }
        // With every slot null, later update and animate calls do nothing and isBaseDead reports
        // true.
        for (r in 0..3) for (c in 0..3) { cellBlocks[r][c] = null; cellTexts[r][c] = null }
        titleDisplay = null; scoreDisplay = null; ctrlDisplay = null; rankingDisplay = null
    }

    // ── 私有渲染方法 ──────────────────────────────────────────────

    private fun refreshTile(block: BlockDisplay?, text: TextDisplay?, v: Int) {
        // Null-safe, so a partly spawned board can still be refreshed.
        block?.block = tileMaterial(v).createBlockData()
        text?.text(
            if (v == 0) Component.empty()
            else Component.text(v.toString()).color(tileTextColor(v))
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        )
    }

    /**
     * Placed 3 steps to the right at forward 0 and 1.5 up, with left alignment so ranked lines
     * start flush.
     */
    private fun spawnRankingPanel(world: World, entries: List<Game2048Leaderboard.Entry>) {
        // 放在板右侧 3 个格距处，不遮挡游戏板
        rankingDisplay = spawnText(world, uiLoc(STEP * 3, 0.0, 1.5), buildRankingComp(entries), RANKING_SCALE, TextDisplay.TextAlignment.LEFT)
    }

    private fun buildRankingComp(entries: List<Game2048Leaderboard.Entry>): Component {
        var c: Component = Component.text(LangManager.raw("game2048.hologram_ranking_title"))
            .color(TextColor.color(0xFFF59D))
            .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        // An empty list gives the title plus one "no records" line.
        if (entries.isEmpty()) {
            return c.append(Component.newline()).append(
                Component.text(LangManager.raw("game2048.hologram_no_records")).color(TextColor.color(0x78909C))
                    .decoration(TextDecoration.ITALIC, false))
        }
        // Every entry passed in gets a line; no cap is applied here.
        entries.forEachIndexed { i, e ->
            val rankColor = when (i) {
                // Gold, silver and bronze for the top three; all later ranks share one gray.
                0    -> TextColor.color(0xFFD700)
                1    -> TextColor.color(0xC0C0C0)
                2    -> TextColor.color(0xCD7F32)
                else -> TextColor.color(0x90A4AE)
            }
            // Display names are parsed as legacy section-sign colour codes.
            val nameComp = LegacyComponentSerializer.legacySection().deserialize(e.displayName)
                .decoration(TextDecoration.ITALIC, false)
            // The score uses US grouping, so 12345 becomes "12,345".
            c = c
                .append(Component.newline())
                .append(LangManager.msg("game2048.hologram_rank_prefix", "%rank%" to "${i + 1}").color(rankColor).decoration(TextDecoration.ITALIC, false))
                .append(nameComp)
                .append(LangManager.msg("game2048.hologram_rank_score", "%score%" to String.format(Locale.US, "%,d", e.score)).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
        return c
    }

    /**
     * Sets bold only on the root component: with the config off, titles built with BOLD lose it,
     * but appended children that set BOLD themselves keep it.
     */
    private fun applyHoloBold(comp: Component): Component =
        if (holoConfig.bold) comp.decorate(TextDecoration.BOLD)
        else comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    /**
     * The text faces boardYaw plus the configured yaw offset, with the configured pitch.
     */
    private fun spawnText(world: World, loc: Location, comp: Component, scale: Vector3f = UI_SCALE, alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER): TextDisplay =
        (world.spawnEntity(loc.clone().also { it.yaw = (boardYaw + holoConfig.rotateYaw) % 360f; it.pitch = holoConfig.rotatePitch }, EntityType.TEXT_DISPLAY) as TextDisplay)
            .let { MinigamePlugin.applyAntiDespawn(it) }.also { e ->
            e.alignment    = alignment
            e.lineWidth    = 400
            e.billboard    = holoConfig.billboard
            // A background alpha of 0 selects the default background instead of a fully
            // transparent one.
            if (holoConfig.backgroundColor.alpha == 0) {
                e.isDefaultBackground = true
            } else {
                e.isDefaultBackground = false
                e.backgroundColor = holoConfig.backgroundColor
            }
            e.isShadowed   = holoConfig.textShadow
            e.brightness   = FULL_BRIGHT
            // The base scale is multiplied uniformly by holoConfig.scale, e.g. UI 0.6 × 1.5 = 0.9.
            e.transformation = Transformation(Vector3f(), ID_QUAT, Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale), ID_QUAT)
            e.text(applyHoloBold(comp))
        }

    /**
     * Later text updates go through applyHoloBold so they keep the same bold setting as at spawn.
     */
    private fun TextDisplay.applyText(comp: Component) { text(applyHoloBold(comp)) }

    /**
     * Sets only the placement and lighting; block data is set by the caller or by refreshTile.
     */
    private fun initBlock(e: BlockDisplay) {
        e.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT)
        e.brightness = FULL_BRIGHT
    }

    private fun initText(e: TextDisplay) {
        // Cell labels always use these fixed settings and ignore holoConfig, unlike the UI text.
        e.billboard            = Display.Billboard.CENTER
        e.alignment            = TextDisplay.TextAlignment.CENTER
        e.lineWidth            = 200
        e.isDefaultBackground  = false
        e.backgroundColor      = TRANSPARENT
        e.isShadowed           = false
        e.brightness           = FULL_BRIGHT
        e.transformation       = Transformation(Vector3f(), ID_QUAT, TEXT_SCALE, ID_QUAT)
    }

    /**
     * The origin is the board centre: columns span -1.5 to +1.5 steps. For (0,0) at yaw 0, x +=
     * 1.575 and z += 1.575, and y is unchanged.
     */
    private fun gridLoc(r: Int, c: Int): Location {
        val yawRad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(yawRad); val rZ = -sin(yawRad)
        val fX = -sin(yawRad); val fZ =  cos(yawRad)
        return origin.clone().also {
            it.x += (c - 1.5) * STEP * rX + (1.5 - r) * STEP * fX
            it.z += (c - 1.5) * STEP * rZ + (1.5 - r) * STEP * fZ
        }
    }

    /**
     * Only up changes y; right and fwd are projected onto the yaw axes as in gridLoc.
     */
    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        val yawRad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(yawRad); val rZ = -sin(yawRad)
        val fX = -sin(yawRad); val fZ =  cos(yawRad)
        return origin.clone().also { it.x += right * rX + fwd * fX; it.z += right * rZ + fwd * fZ; it.y += up }
    }

    private fun titleComp(): TextComponent =
        Component.text(LangManager.raw("game2048.hologram_title")).color(TextColor.color(0xFFF59D))
            .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)

    /**
     * The score is a Long and is printed without grouping, unlike the leaderboard scores.
     */
    private fun scoreComp(score: Long, seconds: Int): Component =
        LangManager.msg("game2048.hologram_info", "%score%" to score.toString(), "%seconds%" to seconds.toString())
            .color(TextColor.color(0xB0BEC5)).decoration(TextDecoration.ITALIC, false)

    private fun ctrlComp(): TextComponent =
        Component.text(LangManager.raw("game2048.hologram_ctrl_active")).color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false)

    /** 角落格 (0,0) 的方块实体不存在、失效或已死亡时返回 true */
    fun isBaseDead(): Boolean {
        // Cell (0,0) serves as the probe for the whole board; a null slot (before a spawn or after
        // remove) counts as dead.
        val block = cellBlocks[0][0] ?: return true
        return !block.isValid || block.isDead
    }
}
