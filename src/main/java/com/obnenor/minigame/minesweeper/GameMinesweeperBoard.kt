/*
 * Draws a 7×7 minesweeper board in the world out of display entities: each cell is a flat block
 * display with a floating text display above it, and three text panels show a title, a control or
 * status line, and a ranking. spawnIdle or spawnActive creates every entity and keeps the
 * references in the arrays and fields below. update repaints the cells and status line from a
 * GameMinesweeperLogic. pressBlock plays a short sink animation and then calls update. showResult
 * and revealAllMines overwrite the end state, and remove despawns everything and clears the
 * references. Every position comes from origin turned by boardYaw through gridLoc or uiLoc.
 */
package com.obnenor.minigame.minesweeper

import com.obnenor.minigame.MinigamePlugin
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
 * origin is the centre cell (3,3) of the board, and boardYaw turns the row and column axes.
 * holoConfig styles only the panels built by spawnText; the cell texts use the fixed settings in
 * initText.
 */
class GameMinesweeperBoard(
    private val origin:       Location,
    private val boardYaw:     Float,
    private val holoConfig:   HologramConfig = HologramConfig()
) {

    // ── 显示实体 ──────────────────────────────────────────────
    private val cellBlocks = Array(7) { arrayOfNulls<BlockDisplay>(7) }
    /**
     * Both arrays are indexed [row][col]. An entry is null before spawning and after remove(), and
     * every method that reads them skips nulls.
     */
    private val cellTexts  = Array(7) { arrayOfNulls<TextDisplay>(7) }
    private var titleDisplay:   TextDisplay? = null   // 平面 UI，居中
    private var ctrlDisplay:    TextDisplay? = null   // 平面 UI，居中偏下
    /**
     * Placed to the side of the board by spawnRankingPanel and rewritten in place by
     * updateRanking.
     */
    private var rankingDisplay: TextDisplay? = null

    // ════════════════════════════════════════════════════════════
    // 生成 — 待机态
    // ════════════════════════════════════════════════════════════
    fun spawnIdle(rankEntries: Map<MinesweeperDifficulty, List<GameMinesweeperLeaderboard.Entry>> = emptyMap()) {
        // With no world nothing is spawned, so every reference stays null and later calls do
        // nothing.
        val world = origin.world ?: return

        titleDisplay = spawnText(world, uiLoc( 0.0, 0.0, 2.7),
            Component.text(LangManager.raw("minesweeper.hologram_title"))
                .color(TextColor.color(0x80DEEA))
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        ctrlDisplay = spawnText(world, uiLoc( 0.0, 0.0, 2.3),
            Component.text(LangManager.raw("minesweeper.hologram_ctrl_idle"))
                .color(TextColor.color(0xA0D0FF))
                .decoration(TextDecoration.ITALIC, false))

        // Rows and columns run 0..6, which gives 49 cells, each with its own block and text
        // entity.
        for (r in 0..6) for (c in 0..6) {
            val bLoc = gridLoc(r, c)
            // The text floats BLOCK_H + 0.08 = 0.22 above the block's base, just over its top
            // face.
            val tLoc = bLoc.clone().apply { y += BLOCK_H + 0.08 }
            val block = MinigamePlugin.applyAntiDespawn(world.spawnEntity(bLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay)
            initBlock(block)
            val text = MinigamePlugin.applyAntiDespawn(world.spawnEntity(tLoc, EntityType.TEXT_DISPLAY) as TextDisplay)
            initText(text)
            // Checkerboard: (0,0) and (1,1) are gray, and (0,1) is light gray.
            if ((r + c) % 2 == 0) block.setBlock(Material.GRAY_CONCRETE.createBlockData())
            else                   block.setBlock(Material.LIGHT_GRAY_CONCRETE.createBlockData())
            text.text(Component.empty())
            cellBlocks[r][c] = block
            cellTexts[r][c]  = text
        }
        // 排行榜
        spawnRankingPanel(world, rankEntries)
    }

    // ════════════════════════════════════════════════════════════
    // 生成 — 游戏进行态
    // ════════════════════════════════════════════════════════════
    fun spawnActive(rankEntries: Map<MinesweeperDifficulty, List<GameMinesweeperLeaderboard.Entry>> = emptyMap()) {
        val world = origin.world ?: return
        // Same layout as spawnIdle, but every cell starts plain gray; the next update() restores
        // the checkerboard on unrevealed cells.
        titleDisplay = spawnText(world, uiLoc( 0.0, 0.0, 2.7),
            Component.text(LangManager.raw("minesweeper.hologram_title"))
                .color(TextColor.color(0x80DEEA))
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        ctrlDisplay = spawnText(world, uiLoc( 0.0, 0.0, 2.3),
            Component.text(LangManager.raw("minesweeper.hologram_ctrl_active"))
                .color(TextColor.color(0xFFE082))
                .decoration(TextDecoration.ITALIC, false))
        for (r in 0..6) for (c in 0..6) {
            val bLoc = gridLoc(r, c)
            val tLoc = bLoc.clone().apply { y += BLOCK_H + 0.08 }
            val block = MinigamePlugin.applyAntiDespawn(world.spawnEntity(bLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay)
            initBlock(block)
            val text = MinigamePlugin.applyAntiDespawn(world.spawnEntity(tLoc, EntityType.TEXT_DISPLAY) as TextDisplay)
            initText(text)
            block.setBlock(Material.GRAY_CONCRETE.createBlockData())
            text.text(Component.empty())
            cellBlocks[r][c] = block
            cellTexts[r][c]  = text
        }
        spawnRankingPanel(world, rankEntries)
    }

    // ════════════════════════════════════════════════════════════
    // 每步刷新方块 + 标题
    // ════════════════════════════════════════════════════════════
    fun update(logic: GameMinesweeperLogic) {
        // 方块刷新
        for (r in 0..6) for (c in 0..6) {
            // Cells whose entities were never spawned, or were removed, are left alone.
            val block = cellBlocks[r][c] ?: continue
            val text  = cellTexts[r][c]  ?: continue
            // Revealed is tested before flagged, so a cell that is both revealed and flagged is
            // drawn as revealed.
            when {
                logic.revealed[r][c] -> {
                    if (logic.hasMine[r][c]) {
                        block.setBlock(Material.RED_CONCRETE.createBlockData())
                        text.text(Component.text("💥").decorate(TextDecoration.BOLD))
                    } else {
                        block.setBlock(Material.WHITE_CONCRETE.createBlockData())
                        // A count of 0 leaves the cell blank. Counts are coloured from
                        // NUMBER_COLORS, and any count without a key falls back to white.
                        val n = logic.countMinesAround(r, c)
                        text.text(if (n > 0)
                            Component.text(n.toString())
                                .color(NUMBER_COLORS[n] ?: TextColor.color(0xFFFFFF))
                                .decorate(TextDecoration.BOLD)
                        else Component.empty())
                    }
                }
                logic.flagged[r][c] -> {
                    block.setBlock(Material.RED_CONCRETE.createBlockData())
                    text.text(Component.text("🚩").decorate(TextDecoration.BOLD))
                }
                else -> {
                    if ((r + c) % 2 == 0) block.setBlock(Material.GRAY_CONCRETE.createBlockData())
                    else                    block.setBlock(Material.LIGHT_GRAY_CONCRETE.createBlockData())
                    text.text(Component.empty())
                }
            }
        }

        // Whole seconds since the start, truncated: a start 12,500 ms ago gives 12. A startTime of
        // 0 counts as not started and shows 0.
        val elapsed  = if (logic.startTime > 0L) (System.currentTimeMillis() - logic.startTime) / 1000 else 0L
        // Only the control line is rewritten here; the title keeps whatever text it had.
        val diffText = "[" + logic.difficulty.displayName + "]"

        // 动态更新用 applyText
        ctrlDisplay?.let { applyText(it, Component.text(LangManager.raw("minesweeper.hologram_status_prefix"))
            .color(TextColor.color(0xCFD8DC))
            .append(Component.text(diffText).color(logic.difficulty.color).decorate(TextDecoration.BOLD))
            .append(LangManager.msg("minesweeper.hologram_status_suffix",
                "%mines%" to logic.getMinesRemaining().toString(),
                "%seconds%" to elapsed.toString())
                .color(TextColor.color(0x80DEEA)))
            .decoration(TextDecoration.ITALIC, false)) }
    }

    /** 胜负结算 */
    fun showResult(won: Boolean, seconds: Int) {
        // Only the two panels change; the cells stay as they are. A later update() would overwrite
        // the control line with the status again, which is why the delayed repaint in pressBlock
        // checks gameOver.
        titleDisplay?.let { applyText(it,
            Component.text(if (won) LangManager.raw("minesweeper.hologram_win_title") else LangManager.raw("minesweeper.hologram_lose_title"))
                .color(if (won) TextColor.color(0xFFD700) else TextColor.color(0xFF8A80))
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)) }
        ctrlDisplay?.let { applyText(it,
            (if (won) LangManager.msg("minesweeper.hologram_win_sub", "%seconds%" to seconds.toString())
                 else LangManager.msg("minesweeper.hologram_lose_sub"))
                .color(TextColor.color(0xFFFFFF))
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)) }
    }

    /** 踩雷后揭示所有地雷 */
    fun revealAllMines(logic: GameMinesweeperLogic) {
        // Every mine cell is painted red with a bomb, whether or not it is flagged. Non-mine cells
        // keep their current look.
        for (r in 0..6) for (c in 0..6) {
            if (logic.hasMine[r][c]) {
                val b = cellBlocks[r][c] ?: continue
                val t = cellTexts[r][c]  ?: continue
                b.setBlock(Material.RED_CONCRETE.createBlockData())
                t.text(Component.text("💣").decorate(TextDecoration.BOLD))
            }
        }
    }

    /**
     * 更新排行榜面板显示内容。
     * @param rankEntries 按难度分类的排行数据
     */
    fun updateRanking(rankEntries: Map<MinesweeperDifficulty, List<GameMinesweeperLeaderboard.Entry>>) {
        // Does nothing when the ranking panel has not been spawned.
        rankingDisplay?.let { applyText(it, buildRankingComp(rankEntries)) }
    }

    /**
     * 点击效果：未揭开的方块变黑，方块下沉、文字下移，3 tick 后复原。
     */
    fun pressBlock(plugin: MinigamePlugin, r: Int, c: Int, logic: GameMinesweeperLogic) {
        // r and c must each be within 0..6; any other value throws an index error before the null
        // check.
        val block = cellBlocks[r][c] ?: return
        val text  = cellTexts[r][c]  ?: return
        val isRevealed = logic.revealed[r][c]

        // 变黑并下沉
        block.setBlock(if (isRevealed) Material.WHITE_CONCRETE.createBlockData()
                      else             Material.BLACK_CONCRETE.createBlockData())
        // Only the translation drops by 0.06; the scale is unchanged, so the block keeps its size
        // and sinks into place.
        block.setTransformation(Transformation(Vector3f(BLOCK_OFFSET.x, BLOCK_OFFSET.y - 0.06f, BLOCK_OFFSET.z), ID_QUAT, BLOCK_SCALE, ID_QUAT))

        // gridLoc returns a fresh clone each time, so the two locations are independent. The
        // pressed text drops by 0.06 (0.08 to 0.02), the same depth as the block.
        val orgTextLoc = gridLoc(r, c).apply { y += BLOCK_H + 0.08 }
        val pressTextLoc = gridLoc(r, c).apply { y += BLOCK_H + 0.02 }
        text.teleport(pressTextLoc)

        // Runs 3 ticks later. Either entity may have been removed in the meantime, so each one is
        // checked before it is touched.
        object : BukkitRunnable() {
            override fun run() {
                if (block.isValid && !block.isDead)
                    block.setTransformation(Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT))
                if (text.isValid && !text.isDead)
                    text.teleport(orgTextLoc)
                // This repaints the black press colour back to the cell's real state. If remove()
                // ran first, the null cells are skipped; a finished game was repainted by stopGame
                // and keeps its result lines.
                if (!logic.gameOver) this@GameMinesweeperBoard.update(logic)
            }
        }.runTaskLater(plugin, 3)
    }

    // ── 清除 ────────────────────────────────────────────────────
    fun remove() {
        // Entities are despawned first and the slots nulled afterwards. A second remove() is then
        // harmless, and isBaseDead() reports true.
        for (r in 0..6) for (c in 0..6) { cellBlocks[r][c]?.remove(); cellTexts[r][c]?.remove() }
        listOf(titleDisplay, ctrlDisplay, rankingDisplay).forEach { it?.remove() }
        for (r in 0..6) for (c in 0..6) { cellBlocks[r][c] = null; cellTexts[r][c] = null }
        titleDisplay = null; ctrlDisplay = null; rankingDisplay = null
    }

    // ── 实体辅助 ────────────────────────────────────────────────

    private fun spawnRankingPanel(world: World, rankEntries: Map<MinesweeperDifficulty, List<GameMinesweeperLeaderboard.Entry>> = emptyMap()) {
        // 排行榜面板，左对齐
        rankingDisplay = spawnText(world, uiLoc(4.0, 4.0, 1.5), buildRankingComp(rankEntries), RANKING_SCALE, TextDisplay.TextAlignment.LEFT)
    }

    /**
     * Difficulties are visited in enum order, and only those with a non-empty list get a line: the
     * bracketed name followed by every entry joined with " | ". Index 0 is gold, 1 is silver, and
     * every later index is bronze. Player names are parsed as legacy section-sign text, so colour
     * codes inside a name are rendered.
     */
    private fun buildRankingComp(rankMap: Map<MinesweeperDifficulty, List<GameMinesweeperLeaderboard.Entry>>): Component {
        var comp = Component.text(LangManager.raw("minesweeper.hologram_ranking_title"))
            .color(TextColor.color(0x80DEEA))
            .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        var hasAny = false
        for (diff in MinesweeperDifficulty.values()) {
            val list = rankMap[diff] ?: emptyList()
            if (list.isNotEmpty()) {
                hasAny = true
                comp = comp.append(Component.newline())
                    .append(Component.text("[${diff.displayName}] ").color(diff.color)
                        .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
                
                val entryComps = list.mapIndexed { i, e ->
                    val c = when(i) {
                        0 -> TextColor.color(0xFFD700)
                        1 -> TextColor.color(0xC0C0C0)
                        else -> TextColor.color(0xCD7F32)
                    }
                    (LangManager.msg("minesweeper.hologram_rank_prefix", "%rank%" to (i + 1).toString()).color(c).decoration(TextDecoration.ITALIC, false)
                        .append(LegacyComponentSerializer.legacySection().deserialize(e.name).decoration(TextDecoration.ITALIC, false))
                        .append(LangManager.msg("minesweeper.hologram_rank_seconds", "%seconds%" to e.seconds.toString()).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)))
                }
                var lineComp: Component = Component.empty()
                entryComps.forEachIndexed { index, cur ->
                    if (index > 0) lineComp = lineComp.append(Component.text(" | ").color(TextColor.color(0x78909C)))
                    lineComp = lineComp.append(cur)
                }
                comp = comp.append(lineComp)
            }
        }
        // When no difficulty has an entry, a single placeholder line is added under the heading.
        if (!hasAny) {
            comp = comp.append(Component.newline())
                .append(Component.text(LangManager.raw("minesweeper.hologram_no_records")).color(TextColor.color(0x78909C))
                    .decoration(TextDecoration.ITALIC, false))
        }
        return comp
    }

    /**
     * Sets bold on the root component only. In Adventure, children that set their own bold state
     * keep it, so the cell numbers and ranking times stay bold either way.
     */
    private fun applyHoloBold(comp: Component): Component = if (holoConfig.bold)
        comp.decorate(TextDecoration.BOLD)
    else
        comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    private fun spawnText(
        world: World, loc: Location, comp: Component,
        scale: Vector3f = UI_SCALE,
        alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER
    ): TextDisplay {
        // Kotlin's % keeps the sign, so 350 + 20 gives 10 while -30 + 0 stays -30. The yaw and
        // pitch only show when the billboard mode lets the entity keep its own rotation.
        val actualLoc = loc.clone().apply {
            this.yaw = (boardYaw + holoConfig.rotateYaw) % 360f
            this.pitch = holoConfig.rotatePitch
        }
        val e = MinigamePlugin.applyAntiDespawn(world.spawnEntity(actualLoc, EntityType.TEXT_DISPLAY) as TextDisplay)
        e.setAlignment(alignment)
        e.setLineWidth(400)
        e.setBillboard(holoConfig.billboard)
        // A fully transparent configured colour selects the client's default background rather
        // than no background.
        if (holoConfig.backgroundColor.alpha == 0) {
            e.setDefaultBackground(true)
        } else { e.setDefaultBackground(false); e.setBackgroundColor(holoConfig.backgroundColor) }
        e.setShadowed(holoConfig.textShadow)
        e.setBrightness(FULL_BRIGHT)
        // Each axis is multiplied by holoConfig.scale; for example, the UI scale of 0.6 with a
        // config scale of 1.5 gives 0.9.
        val startScale = Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale)
        e.setTransformation(Transformation(Vector3f(), ID_QUAT, startScale, ID_QUAT))
        e.text(applyHoloBold(comp))
        return e
    }

    private fun applyText(e: TextDisplay, comp: Component) {
        e.text(applyHoloBold(comp))
    }

    /**
     * BLOCK_OFFSET shifts the block by -0.425 on x and z, so the 0.85-wide block is centred on its
     * grid location with its base at the location's y.
     */
    private fun initBlock(e: BlockDisplay) {
        e.setTransformation(Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT))
        e.setBrightness(FULL_BRIGHT)
    }
    /**
     * Cell labels always face the viewer and have a transparent background, independent of
     * holoConfig.
     */
    private fun initText(e: TextDisplay) {
        e.setBillboard(Display.Billboard.CENTER)
        e.setAlignment(TextDisplay.TextAlignment.CENTER)
        e.setLineWidth(200)
        e.setDefaultBackground(false)
        e.setBackgroundColor(TRANSPARENT)
        e.setShadowed(false)
        e.setBrightness(FULL_BRIGHT)
        e.setTransformation(Transformation(Vector3f(), ID_QUAT, TEXT_SCALE, ID_QUAT))
    }

    /** 根据棋盘朝向，计算 grid (row, col) 的世界坐标 */
    private fun gridLoc(r: Int, c: Int): Location {
        // Column c moves (c-3)·STEP along the right axis and row r moves (3-r)·STEP along the
        // forward axis, so (3,3) lands on origin and row 0 is farthest forward. At yaw 0, right is
        // (-1,0) and forward is (0,1) in x,z, so cell (0,6) lands at origin + (-2.85, 0, +2.85).
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX  = -cos(rad);  val rZ  = -sin(rad)   // col+ 方向（右）
        val fX  = -sin(rad);  val fZ  =  cos(rad)   // row 0 方向（上）
        return origin.clone().apply {
            x += rX * (c - 3.0) * STEP + fX * (3.0 - r) * STEP
            z += rZ * (c - 3.0) * STEP + fZ * (3.0 - r) * STEP
        }
    }

    /**
     * 根据棋盘朝向，在棋盘平面坐标 (right, fwd, upOffset) 处计算世界 Location。
     * @param right  沿棋盘"右"方向的偏移（可负）
     * @param fwd    沿棋盘"上（row 0）"方向的偏移（可负，指向棋盘背面）
     * @param up     沿世界 Y 轴（垂直）的偏移
     */
    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        // Uses the same right and forward axes as gridLoc, so panels turn with the board; the
        // ranking panel sits at right 4, forward 4, up 1.5.
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX  = -cos(rad);  val rZ  = -sin(rad)   // 右方
        val fX  = -sin(rad);  val fZ  =  cos(rad)   // 棋盘 row 0 方向
        return origin.clone().apply {
            x += rX * right + fX * fwd
            z += rZ * right + fZ * fwd
            y += up
        }
    }

    /**
     * Cell (0,0) alone stands for the whole board. The result is true when the board was never
     * spawned or was removed, or when that entity is no longer valid, for example because its
     * chunk was unloaded.
     */
    fun isBaseDead(): Boolean {
        val base = cellBlocks[0][0] ?: return true
        return !base.isValid || base.isDead
    }

    /**
     * STEP 0.95 minus the 0.85 block width leaves a 0.1 gap between neighbouring cells, and
     * BLOCK_H is the thickness of each cell slab.
     */
    companion object {
        /** 格子步距 */
        const val STEP    = 0.95
        const val BLOCK_H = 0.14
        private const val BLOCK_S = 0.85f
        private val ID_QUAT     = Quaternionf()
        private val BLOCK_OFFSET = Vector3f(-BLOCK_S/2, 0f, -BLOCK_S/2)
        private val BLOCK_SCALE  = Vector3f(BLOCK_S, BLOCK_H.toFloat(), BLOCK_S)
        /**
         * The tiny z scale keeps text displays flat; x and y set the text size.
         */
        private val TEXT_SCALE   = Vector3f(0.8f, 0.8f, 0.01f)
        private val UI_SCALE     = Vector3f(0.6f, 0.6f, 0.01f)
        private val RANKING_SCALE= Vector3f(0.55f, 0.55f, 0.01f)  // 排行榜稍小
        private val FULL_BRIGHT  = Display.Brightness(15, 15)
        private val TRANSPARENT  = Color.fromARGB(0)
        /**
         * Keys 1..8 cover every possible neighbour count, since a cell has at most eight
         * neighbours.
         */
        private val NUMBER_COLORS = mapOf(
            1 to TextColor.color(0x9FA8DA), 2 to TextColor.color(0xA5D6A7),
            3 to TextColor.color(0xEF9A9A), 4 to TextColor.color(0xB39DDB),
            5 to TextColor.color(0xFFE082), 6 to TextColor.color(0x80DEEA),
            7 to TextColor.color(0xB0BEC5), 8 to TextColor.color(0x78909C)
        )
    }
}
