/*
 * Builds a 9×9 Sudoku board in the world out of BlockDisplay and TextDisplay entities laid out
 * around a fixed origin and turned by the board yaw. Either spawnIdle or spawnActive must run
 * first to create the per-cell entities and the UI text panels. After that, update, showResult,
 * updateRanking and pressBlock only rewrite those existing entities and quietly skip any that are
 * null. gridLoc and uiLoc turn board-local offsets into world positions, and spawnText applies the
 * HologramConfig settings to the panel texts. remove deletes every spawned entity and clears the
 * references so the board can be spawned again.
 */
package com.obnenor.minigame.sudoku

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
 * 9×9 数独方块展示实体棋盘。
 *
 * 布局：
 *   - 方块位置等于实际网格坐标，BlockDisplay 缩放 0.5，±0.25 偏移居中。
 *   - 格子内的 TextDisplay 使用 CENTER billboard，始终正对玩家显示数字。
 *   - UI 面板通过 yaw/pitch 与 holoConfig 控制朝向。
 */
class GameSudokuBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig(),
) {

    // [row][col]
    private val cellBlocks = Array(9) { arrayOfNulls<BlockDisplay>(9) }
    /**
     * Each cell's number text sits 0.18 above its block's base. Both arrays are null until a spawn
     * method fills them and again after remove.
     */
    private val cellTexts  = Array(9) { arrayOfNulls<TextDisplay>(9) }

    // UI 实体
    private var titleDisplay: TextDisplay? = null
    /**
     * Status line: spawnIdle or spawnActive writes a fixed hint, update replaces it with
     * difficulty, filled count and elapsed seconds, and showResult replaces it with the win
     * subtitle.
     */
    private var ctrlDisplay: TextDisplay? = null
    /**
     * Created by both spawn methods and refreshed only through updateRanking.
     */
    private var rankingDisplay: TextDisplay? = null

    /** 提交按钮（行 BUTTON_ROW，列 SUBMIT_COL）*/
    private var submitBlock: BlockDisplay? = null
    /**
     * Buttons are created only by spawnActive, so on an idle board these four fields stay null.
     */
    private var submitText: TextDisplay? = null

    /** 认输按钮（行 BUTTON_ROW，列 GIVEUP_COL）*/
    private var giveupBlock: BlockDisplay? = null
    private var giveupText: TextDisplay? = null

    // ─── 常量 ───────────────────────────────────────────────────
    companion object {
        // 方块缩放 0.5，±0.25 居中
        private const val BLOCK_S = 0.5f
        /**
         * A BlockDisplay model extends from its entity position toward +x/+z, so shifting the
         * half-size block by -0.25 on x and z centres it on the grid point.
         */
        private val BLOCK_OFFSET = Vector3f(-BLOCK_S / 2f, 0f, -BLOCK_S / 2f)

        // TextDisplay 缩放
        private val TEXT_SCALE = Vector3f(0.55f, 0.55f, 0.01f)
        // 状态面板（正对）
        private val UI_SCALE   = Vector3f(0.6f, 0.6f, 0.01f)
        // 排行榜（正对）
        private val RANKING_SCALE = Vector3f(0.55f, 0.55f, 0.01f)

        /**
         * Identity rotation, used as both the left and right rotation so every transformation here
         * only translates and scales.
         */
        private val ID_QUAT = Quaternionf(0f, 0f, 0f, 1f)

        /**
         * Full block and sky light, so the displays look the same whatever the light level around
         * the board.
         */
        private val FULL_BRIGHT = Display.Brightness(15, 15)
        /**
         * Alpha 0 makes the background of cell and button texts fully transparent.
         */
        private val TRANSPARENT = Color.fromARGB(0)

        // ── 网格间距（格子中心间距 0.55 格）────
        // step = 0.5 + 0.05 内缝隙 = 0.55；grid half-width = 4 × 0.55 = 2.2 格
        const val STEP = 0.55

        // ── 方块高度与缩放 ──────────────────────────────────────
        const val BLOCK_H = 0.12
        /**
         * Cells are 0.5 × 0.12 × 0.5 slabs. With STEP 0.55 this leaves a 0.05 gap between
         * neighbours.
         */
        private val BLOCK_SCALE = Vector3f(BLOCK_S, BLOCK_H.toFloat(), BLOCK_S)

        // 网格中心行/列
        const val CENTER = 4.0

        // ── 按钮区 ───────────────────────────────────────────────────────────
        const val BUTTON_ROW    = 9   // 第 10 行
        /**
         * Column 3 is one STEP left of the centre column 4, and column 5 is one STEP right. Row 9
         * lies one STEP past the last grid row, so with STEP 0.55 the buttons sit 2.75 behind the
         * centre.
         */
        const val SUBMIT_COL    = 3   // 提交（左）
        const val GIVEUP_COL    = 5   // 认输（右）
        /**
         * Buttons are narrower than cells; BUTTON_OFFSET shifts them by -0.225 so they stay
         * centred on their grid point.
         */
        const val BUTTON_S = 0.45f
        private val BUTTON_OFFSET = Vector3f(-BUTTON_S / 2f, 0f, -BUTTON_S / 2f)
        private val BUTTON_SCALE  = Vector3f(BUTTON_S, BLOCK_H.toFloat(), BUTTON_S)

        // ── 颜色 ─────────────────────────────────────────────────────────────
        private val GIVEN_COLOR  = TextColor.color(0x000000)   // 题目已知：黑色
        private val FILLED_COLOR = TextColor.color(0x1565C0)   // 玩家填入：蓝色

        // ── 每个 3×3 九宫格的方块颜色 ─────────────
        // 9 个 3×3 九宫格，各用不同颜色区分
        private val BOX_COLORS: List<Material> = listOf(
            Material.WHITE_CONCRETE,        // 0 左上
            Material.LIGHT_GRAY_CONCRETE,   // 1 上中
            Material.LIGHT_BLUE_CONCRETE,   // 2 右上
            Material.CYAN_CONCRETE,         // 3 左中
            Material.PINK_CONCRETE,         // 4 中中
            Material.YELLOW_CONCRETE,       // 5 右中
            Material.ORANGE_CONCRETE,       // 6 左下
            Material.MAGENTA_CONCRETE,      // 7 下中
            Material.PURPLE_CONCRETE        // 8 右下
        )
    }

    /**
     * 根据格子行列返回其所属 3×3 九宫格方块颜色。
     * boxRow = r / 3, boxCol = c / 3 → boxIndex = boxRow * 3 + boxCol
     */
    private fun boxColor(r: Int, c: Int): Material = BOX_COLORS[(r / 3) * 3 + (c / 3)]

    // ─── 棋盘构建 ────────────────────────────────────────────────

    /**
     * 生成空闲 / 大厅待机状态：仅棋盘底板 + 状态文字 + 排行榜，不生成按钮。
     */
    fun spawnIdle(rankEntries: Map<SudokuDifficulty, List<GameSudokuLeaderboard.Entry>> = emptyMap()) {
        // If the origin has no world, nothing is spawned and every entity field stays null, which
        // the other methods treat as an unspawned board.
        val w = origin.world ?: return
        titleDisplay = spawnText(w, uiLoc(0.0, 0.0, 3.1),
            Component.text(LangManager.raw("sudoku.hologram_title")).color(TextColor.color(0x80DEEA))
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false), UI_SCALE)
        ctrlDisplay = spawnText(w, uiLoc(0.0, 0.0, 2.7),
            Component.text(LangManager.raw("sudoku.hologram_ctrl_idle")).color(TextColor.color(0xA0D0FF))
                .decoration(TextDecoration.ITALIC, false), UI_SCALE)

        // On the idle board each cell gets its box colour and empty text, so no numbers show until
        // spawnActive and update run.
        for (r in 0 until 9) for (c in 0 until 9) {
            val blockLoc = gridLoc(r, c)
            // The block is 0.12 tall, so text placed 0.18 up floats 0.06 above the block's top
            // face.
            val textLoc  = blockLoc.clone().also { it.y += 0.18 }
            val block = MinigamePlugin.applyAntiDespawn(w.spawnEntity(blockLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).also { initBlock(it) }
            val text  = MinigamePlugin.applyAntiDespawn(w.spawnEntity(textLoc,  EntityType.TEXT_DISPLAY) as TextDisplay).also { initText(it) }
            block.block = boxColor(r, c).createBlockData()
            text.text(Component.empty())
            cellBlocks[r][c] = block
            cellTexts[r][c]  = text
        }

        // The ranking panel is built from the same map format that updateRanking takes later.
        spawnRankingPanel(w, rankEntries)
    }

    /**
     * 游戏开始时生成完整棋盘（方块 + 文字 + 按钮），随后调用 [update] 填充数字。
     */
    fun spawnActive(
        logic: GameSudokuLogic,
        rankEntries: Map<SudokuDifficulty, List<GameSudokuLeaderboard.Entry>> = emptyMap(),
    ) {
        // The fields are simply reassigned here and earlier entities are not removed, so remove()
        // must come first if a board was already spawned.
        val w = origin.world ?: return
        titleDisplay = spawnText(w, uiLoc(0.0, 0.0, 3.1),
            Component.text(LangManager.raw("sudoku.hologram_title")).color(TextColor.color(0x80DEEA))
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false), UI_SCALE)
        ctrlDisplay  = spawnText(w, uiLoc(0.0, 0.0, 2.7),
            Component.text(LangManager.raw("sudoku.hologram_ctrl_active")).color(TextColor.color(0xFFE082))
                .decoration(TextDecoration.ITALIC, false), UI_SCALE)

        for (r in 0 until 9) for (c in 0 until 9) {
            val blockLoc = gridLoc(r, c)
            val textLoc  = blockLoc.clone().also { it.y += 0.18 }
            // These cells get no material or text here; the update(logic) call at the end sets
            // both for all 81 cells.
            cellBlocks[r][c] = MinigamePlugin.applyAntiDespawn(w.spawnEntity(blockLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).also { initBlock(it) }
            cellTexts[r][c]  = MinigamePlugin.applyAntiDespawn(w.spawnEntity(textLoc,  EntityType.TEXT_DISPLAY) as TextDisplay).also { initText(it) }
        }

        // 按钮（第 10 行）
        spawnButtons(w)
        // 排行榜固定显示
        spawnRankingPanel(w, rankEntries)

        update(logic)
    }

    /**
     * Both buttons follow the same pattern: a full-bright concrete slab on the button row, then a
     * label 0.18 above it.
     */
    private fun spawnButtons(world: org.bukkit.World) {
        // 提交按钮（行 BUTTON_ROW，列 SUBMIT_COL）
        val subLoc = gridLoc(BUTTON_ROW, SUBMIT_COL)
        submitBlock = MinigamePlugin.applyAntiDespawn(world.spawnEntity(subLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).also { b ->
            b.block = Material.LIME_CONCRETE.createBlockData()
            b.transformation = Transformation(BUTTON_OFFSET, ID_QUAT, BUTTON_SCALE, ID_QUAT)
            b.brightness = FULL_BRIGHT
        }
        val subTextLoc = subLoc.clone().also { it.y += 0.18 }
        submitText = MinigamePlugin.applyAntiDespawn(world.spawnEntity(subTextLoc, EntityType.TEXT_DISPLAY) as TextDisplay).also { t ->
            initText(t)
        }
        // initText leaves the text empty, so the label is set after initialisation. Button labels
        // skip holoConfig, because they do not pass through spawnText.
        submitText?.text(Component.text(LangManager.raw("sudoku.submit_button")).color(TextColor.color(0xECEFF1)).decorate(TextDecoration.BOLD))

        // 认输按钮（行 BUTTON_ROW，列 GIVEUP_COL）
        val gvLoc = gridLoc(BUTTON_ROW, GIVEUP_COL)
        giveupBlock = MinigamePlugin.applyAntiDespawn(world.spawnEntity(gvLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).also { b ->
            b.block = Material.RED_CONCRETE.createBlockData()
            b.transformation = Transformation(BUTTON_OFFSET, ID_QUAT, BUTTON_SCALE, ID_QUAT)
            b.brightness = FULL_BRIGHT
        }
        val gvTextLoc = gvLoc.clone().also { it.y += 0.18 }
        giveupText = MinigamePlugin.applyAntiDespawn(world.spawnEntity(gvTextLoc, EntityType.TEXT_DISPLAY) as TextDisplay).also { t ->
            initText(t)
        }
        giveupText?.text(Component.text(LangManager.raw("sudoku.giveup_button")).color(TextColor.color(0xECEFF1)).decorate(TextDecoration.BOLD))
    }

    // ─── 更新显示 ────────────────────────────────────────────────

    fun update(logic: GameSudokuLogic) {
        // The whole grid is redrawn on every call. pressBlock's delayed task relies on this to
        // restore the display.
        for (r in 0 until 9) for (c in 0 until 9) {
            // Cells not yet spawned, or already removed, are skipped, so calling update before a
            // spawn or after remove changes nothing.
            val block = cellBlocks[r][c] ?: continue
            val text  = cellTexts[r][c]  ?: continue
            val v     = logic.values[r][c]
            // The given flag is checked before the value, so a given cell is always black. A value
            // of 0 on a non-given cell counts as empty. All three branches reset the block to its
            // box colour.
            when {
                // 题目原始数字：粗体黑色
                logic.given[r][c] -> {
                    block.block = boxColor(r, c).createBlockData()
                    text.text(
                        Component.text("$v").color(GIVEN_COLOR)
                            .decorate(TextDecoration.BOLD)
                    )
                }
                // 玩家填入：蓝色
                v != 0 -> {
                    block.block = boxColor(r, c).createBlockData()
                    text.text(
                        Component.text("$v").color(FILLED_COLOR)
                            .decorate(TextDecoration.BOLD)
                    )
                }
                // 空格
                else -> {
                    block.block = boxColor(r, c).createBlockData()
                    text.text(Component.empty())
                }
            }
        }

        // 状态文字
        val elapsed = if (logic.startTime > 0) (System.currentTimeMillis() - logic.startTime) / 1000L else 0L
        val diffLabel = "[${logic.difficulty.displayName}]"
        // The elapsed seconds above are whole seconds since startTime, truncated by integer
        // division; a startTime of 0 or less shows 0. For example, 12 999 ms shows 12.
        ctrlDisplay?.let { d ->
            applyText(d, Component.text(LangManager.raw("sudoku.hologram_status_prefix")).color(TextColor.color(0xCFD8DC))
                .append(Component.text(diffLabel).color(logic.difficulty.color)
                    .decorate(TextDecoration.BOLD))
                .append(LangManager.msg("sudoku.hologram_status_suffix",
                    "%filled%" to "${logic.filledCount()}",
                    "%seconds%" to "$elapsed").color(TextColor.color(0x80DEEA)))
                .decoration(TextDecoration.ITALIC, false))
        }
    }

    /** 通关结算：将 titleDisplay 变成大字通关提示 */
    fun showResult(seconds: Int) {
        // Only showResult rewrites the title. A later update call overwrites the status line again
        // but leaves this win title in place.
        titleDisplay?.let { d ->
            applyText(d, Component.text(LangManager.raw("sudoku.hologram_win_title")).color(TextColor.color(0xFFD700))
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false))
        }
        ctrlDisplay?.let { d ->
            applyText(d, LangManager.msg("sudoku.hologram_win_sub", "%seconds%" to "$seconds").color(TextColor.color(0xFFFFFF)).decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false))
        }
    }

    /** 更新排行榜面板 */
    fun updateRanking(rankEntries: Map<SudokuDifficulty, List<GameSudokuLeaderboard.Entry>>) {
        // This does nothing when the panel was never spawned or has been removed.
        rankingDisplay?.let { d -> applyText(d, buildRankingComp(rankEntries)) }
    }

    // ─── 单格按压动效 ────────────────────────────────────────────

    /** 按下格子 (r, c) 时方块下沉 3 tick 再弹回 */
    fun pressBlock(plugin: MinigamePlugin, r: Int, c: Int, logic: GameSudokuLogic) {
        // A cell that is not spawned makes the press a no-op, with no scheduled task.
        val block = cellBlocks[r][c] ?: return
        val text  = cellTexts[r][c]  ?: return
        // The block sinks 0.05 through its transformation, and the text is teleported from 0.18 to
        // 0.13 to sink by the same amount.
        val downOffset = Vector3f(BLOCK_OFFSET.x, -0.05f, BLOCK_OFFSET.z)
        block.transformation = Transformation(downOffset, ID_QUAT, BLOCK_SCALE, ID_QUAT)
        // gridLoc returns a fresh clone each time, so changing y here does not touch origin or the
        // other location.
        val origLoc = gridLoc(r, c).also { it.y += 0.18 }
        val downTextLoc = gridLoc(r, c).also { it.y += 0.13 }
        text.teleport(downTextLoc)
        object : BukkitRunnable() {
            override fun run() {
                // The board may have been removed during the 3-tick delay, so each entity is
                // restored only while it is still valid.
                if (block.isValid && !block.isDead)
                    block.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT)
                if (text.isValid && !text.isDead)
                    text.teleport(origLoc)
                // The redraw uses the logic captured at press time. After remove it does nothing,
                // because every cell and the status line are null.
                update(logic)
            }
        }.runTaskLater(plugin, 3L)
    }

    // ─── 销毁 ────────────────────────────────────────────────────

    fun remove() {
        // Entities are removed first, then the references are nulled, so isBaseDead returns true
        // and update and pressBlock become no-ops.
        cellBlocks.forEach { row -> row.forEach { it?.remove() } }
        cellTexts.forEach  { row -> row.forEach { it?.remove() } }
        listOf(titleDisplay, ctrlDisplay, rankingDisplay, submitBlock, submitText, giveupBlock, giveupText)
            .forEach { it?.remove() }
        for (r in 0 until 9) for (c in 0 until 9) { cellBlocks[r][c] = null; cellTexts[r][c] = null }
        titleDisplay = null; ctrlDisplay = null; rankingDisplay = null
        submitBlock = null; submitText = null; giveupBlock = null; giveupText = null
    }

    // ─── 排行榜 UI ───────────────────────────────────────────────

    private fun spawnRankingPanel(world: org.bukkit.World, rankEntries: Map<SudokuDifficulty, List<GameSudokuLeaderboard.Entry>> = emptyMap()) {
        // 左对齐，位于网格中心右前上方
        rankingDisplay = spawnText(world, uiLoc(4.4, 4.4, 1.5), buildRankingComp(rankEntries), RANKING_SCALE, TextDisplay.TextAlignment.LEFT)
    }

    /**
     * Difficulties appear in enum declaration order. Each non-empty list adds a line made of its
     * bracketed name followed by every entry, with no cap on length.
     */
    private fun buildRankingComp(rankMap: Map<SudokuDifficulty, List<GameSudokuLeaderboard.Entry>>): Component {
        var comp: Component = Component.text(LangManager.raw("sudoku.hologram_ranking_title")).color(TextColor.color(0x80DEEA))
            .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        var hasAny = false
        SudokuDifficulty.values().forEach { diff ->
            val all = rankMap[diff] ?: emptyList()
            if (all.isEmpty()) return@forEach
            hasAny = true
            comp = comp.append(Component.newline()).append(
                Component.text("[${diff.displayName}] ").color(diff.color)
                    .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
            )
            val entryComp = all.mapIndexed { idx, e ->
                val rc = when (idx) { 0 -> TextColor.color(0xFFD700); 1 -> TextColor.color(0xC0C0C0); else -> TextColor.color(0xCD7F32) }
                LangManager.msg("sudoku.hologram_rank_prefix", "%rank%" to "${idx + 1}").color(rc).decoration(TextDecoration.ITALIC, false)
                    .append(LegacyComponentSerializer.legacySection().deserialize(e.name).decoration(TextDecoration.ITALIC, false))
                    .append(LangManager.msg("sudoku.hologram_rank_seconds", "%seconds%" to "${e.seconds}").color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
            }
            // 各条目之间以 " | " 分隔
            var listComp: Component = Component.empty()
            entryComp.forEachIndexed { index, c ->
                if (index > 0) listComp = listComp.append(Component.text(" | ").color(TextColor.color(0x78909C)))
                listComp = listComp.append(c)
            }
            comp = comp.append(listComp)
        }
        // The placeholder line appears only when every difficulty's list is missing or empty.
        if (!hasAny) comp = comp.append(Component.newline()).append(
            Component.text(LangManager.raw("sudoku.hologram_no_records")).color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false)
        )
        return comp
    }

    // ─── 私有工具 ────────────────────────────────────────────────

    /** 根据当前 holoConfig.bold 处理最终 Component 的加粗状态 */
    private fun applyHoloBold(comp: Component): Component =
        if (holoConfig.bold) comp.decorate(TextDecoration.BOLD)
        else comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    /**
     * Only the title, status and ranking panels use this path, so only they follow holoConfig.
     * Cell and button texts are set up by initText instead.
     */
    private fun spawnText(
        world: org.bukkit.World,
        loc: Location,
        comp: Component,
        scale: Vector3f = UI_SCALE,
        alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER,
    ): TextDisplay {
        val finalLoc = loc.clone().apply {
            // Kotlin's % keeps the sign, so 350 + 20 becomes 10 and a negative sum stays negative.
            yaw = (boardYaw + holoConfig.rotateYaw) % 360f
            pitch = holoConfig.rotatePitch
        }
        return MinigamePlugin.applyAntiDespawn(world.spawnEntity(finalLoc, EntityType.TEXT_DISPLAY) as TextDisplay).also { t ->
            t.alignment = alignment
            t.lineWidth = 400
            t.billboard = holoConfig.billboard
            // A fully transparent configured colour falls back to the client's default background
            // rather than no background.
            if (holoConfig.backgroundColor.alpha == 0) {
                t.isDefaultBackground = true
            } else {
                t.isDefaultBackground = false
                t.backgroundColor = holoConfig.backgroundColor
            }
            t.isShadowed = holoConfig.textShadow
            t.brightness = FULL_BRIGHT
            // The config scale multiplies every axis: UI_SCALE 0.6 with a scale of 2 gives 1.2.
            val finalScale = org.joml.Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale)
            t.transformation = Transformation(org.joml.Vector3f(), ID_QUAT, finalScale, ID_QUAT)
            // The root component's bold is forced to holoConfig.bold. This overrides the BOLD that
            // callers set on the root, such as on the title.
            t.text(applyHoloBold(comp))
        }
    }

    /** 更新 TextDisplay 内容（Component），同时应用当前 holoConfig.bold */
    private fun applyText(e: TextDisplay, comp: Component) {
        // Any later text change must go through here to keep the bold setting consistent with
        // spawnText.
        e.text(applyHoloBold(comp))
    }

    /**
     * No material is set here; callers assign the box colour or a button colour separately.
     */
    private fun initBlock(e: BlockDisplay) {
        e.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT)
        e.brightness = FULL_BRIGHT
    }

    /**
     * Cell texts always face the viewer with a fixed scale and a transparent background, whatever
     * holoConfig says.
     */
    private fun initText(e: TextDisplay) {
        e.billboard = Display.Billboard.CENTER
        e.alignment = TextDisplay.TextAlignment.CENTER
        e.lineWidth = 200
        e.isDefaultBackground = false
        e.backgroundColor = TRANSPARENT
        e.isShadowed = false
        e.brightness = FULL_BRIGHT
        e.transformation = Transformation(Vector3f(), ID_QUAT, TEXT_SCALE, ID_QUAT)
    }

    /**
     * 格子 (r, c) 的世界位置，避免对 [origin] 进行任何修改。
     * 使用棋盘的局部坐标系：
     *   - right 轴（同 col 增大方向）：(-cosY, -sinY)
     *   - fwd 轴（同 row 减小方向）：(-sinY, cosY)
     * 网格中心 (r=4, c=4) 位于 origin。
     */
    private fun gridLoc(r: Int, c: Int): Location {
        // With yaw 0 the right axis is (-1, 0) and the fwd axis is (0, 1). Cell (0,0) gets x +=
        // 2.2 and z += 2.2, and cell (8,8) gets x −= 2.2 and z −= 2.2. Only x and z change; y and
        // the facing stay those of origin.
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX  = -cos(rad);  val rZ =  -sin(rad)
        val fX  = -sin(rad);  val fZ =  cos(rad)
        return origin.clone().apply {
            x += rX * (c - CENTER) * STEP + fX * (CENTER - r) * STEP
            z += rZ * (c - CENTER) * STEP + fZ * (CENTER - r) * STEP
        }
    }

    /** UI 面板位置：相对网格中心的水平位移 + 垂直偏移，不修改 origin */
    private fun uiLoc(right: Double, fwd: Double, dY: Double): Location {
        // Same axes as gridLoc but in blocks rather than grid steps. The ranking's (4.4, 4.4, 1.5)
        // with yaw 0 lands at x − 4.4, z + 4.4, y + 1.5, twice the grid's 2.2 half-width out.
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX  = -cos(rad);  val rZ =  -sin(rad)
        val fX  = -sin(rad);  val fZ =  cos(rad)
        return origin.clone().apply {
            x += rX * right + fX * fwd
            z += rZ * right + fZ * fwd
            y += dY
        }
    }

    /**
     * Only cell (0,0) is checked. A board that was never spawned or has been removed reports dead,
     * as does one whose corner entity is invalid.
     */
    fun isBaseDead() = cellBlocks[0][0]?.let { !it.isValid || it.isDead } ?: true
}
