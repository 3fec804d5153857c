/*
 * Builds and maintains a 15×15 Gomoku board out of display entities placed around a fixed origin
 * and yaw, plus floating text panels for the title, the status, the controls and a top-five
 * ranking. spawnIdle creates the base, grid lines, star points and all four text panels.
 * spawnActive, update, showResult, updateWaitingStatus and updateRanking then only rewrite panel
 * text or add stone entities, and they do nothing when those panels are null. The stone array
 * mirrors the logic board cell by cell, so each occupied cell gets exactly one stone entity.
 * remove despawns everything and resets the fields so the board can be spawned again.
 */
package com.obnenor.minigame.gomoku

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
import kotlin.math.cos
import kotlin.math.sin

/**
 * 五子棋实体管理类：负责 BlockDisplay 棋盘网格和状态转换
 */
class GomokuBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig()
) {
    companion object {
        /**
         * Grid is 15 points per side with center index 7, so offsets run from -7 to +7 steps; 14
         * gaps × 0.35 = 4.9, which matches LINE_LEN, and 15 × 0.35 = 5.25 matches BASE_W.
         */
        const val SIZE = 15
        const val STEP = 0.35 // 棋盘上相邻点间的间隔（方块）

        /**
         * Shared identity rotation used as both the left and right rotation of every
         * Transformation; orientation comes from each entity's yaw instead.
         */
        private val IDENTITY = Quaternionf()
        private val FULL_BRIGHT = Display.Brightness(15, 15)

        // 底座 5.25 x 5.25
        private const val BASE_W = 5.25f
        /**
         * Top face of the base sits at y = 0.05, and every layer above is stacked from this
         * height.
         */
        private const val BASE_H = 0.05f
        private val BASE_SCALE = Vector3f(BASE_W, BASE_H, BASE_W)
        /**
         * Shifts the base's corner so it is centered on origin horizontally: -2.625 on x and z.
         */
        private val BASE_OFFSET = Vector3f(-BASE_W / 2f, 0f, -BASE_W / 2f)
        
        // 网格线 (棋盘实际为 4.9 x 4.9)
        private const val LINE_LEN = 4.9f
        /**
         * Thin line slab: 0.015 wide and 0.005 tall, drawn from y 0.05 to 0.055 on top of the
         * base.
         */
        private const val LINE_W = 0.015f
        private const val LINE_H = 0.005f

        // 星位
        private const val STAR_S = 0.06f
        /**
         * Star squares start at y 0.051 (set in spawnIdle) and reach 0.057, so they rise just
         * above the 0.055 line tops.
         */
        private const val STAR_H = 0.006f

        // 棋子
        private const val STONE_S = 0.25f
        private const val STONE_H = 0.035f
        private val STONE_SCALE = Vector3f(STONE_S, STONE_H, STONE_S)
        /**
         * Stones start at y 0.052 and reach 0.087, above the lines and stars; the x/z shift
         * centers the 0.25 square on the grid point.
         */
        private val STONE_OFFSET = Vector3f(-STONE_S / 2f, 0.052f, -STONE_S / 2f)

        // 文字面板缩放
        private val UI_SCALE = Vector3f(0.6f, 0.6f, 0.01f)
        /**
         * Ranking panel is drawn slightly smaller than the three main panels.
         */
        private val UI_SCALE_RANKING = Vector3f(0.55f, 0.55f, 0.01f)
    }

    /**
     * Null before spawnIdle and after remove; isBaseDead reads it to detect a missing board.
     */
    private var boardBase: BlockDisplay? = null
    private val boardLines = mutableListOf<BlockDisplay>()
    private val boardStars = mutableListOf<BlockDisplay>()
    /**
     * Indexed [row][col] like logic.board; a non-null entry means that cell's stone has already
     * been spawned.
     */
    private val cellStones = Array(SIZE) { arrayOfNulls<BlockDisplay>(SIZE) }
    /**
     * Only this stone glows, so players can see the most recent move.
     */
    private var lastPlacedStone: BlockDisplay? = null

    private var titleDisplay: TextDisplay? = null
    private var statusDisplay: TextDisplay? = null
    private var ctrlDisplay: TextDisplay? = null

    /**
     * True when no base has been spawned or the base entity is no longer valid, for example after
     * removal or unloading.
     */
    val isBaseDead: Boolean
        get() {
            val base = boardBase ?: return true
            return !base.isValid || base.isDead
        }

    /**
     * Returns without spawning anything if origin has no world. It does not despawn earlier
     * entities, so callers are expected to call remove first when respawning.
     */
    fun spawnIdle(rankEntries: List<GomokuLeaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        
        // 1. 放置底座
        val base = MinigamePlugin.applyAntiDespawn(world.spawnEntity(origin, EntityType.BLOCK_DISPLAY) as BlockDisplay)
        // Base is not given an explicit rotation, unlike lines, stars and stones.
        base.block = Material.OAK_PLANKS.createBlockData()
        base.transformation = Transformation(BASE_OFFSET, IDENTITY, BASE_SCALE, IDENTITY)
        base.brightness = FULL_BRIGHT
        boardBase = base

        // 基于朝向计算 右 (R) 和 前 (F) 方向的单位向量
        val rad = Math.toRadians(boardYaw.toDouble())
        // Right vector (-cos, -sin) and forward vector (-sin, cos) for the yaw; at yaw 0 right is
        // (-1, 0) and forward is (0, 1). gridLoc and uiLoc repeat the same formulas.
        val rX = -cos(rad)
        val rZ = -sin(rad)
        val fX = -sin(rad)
        val fZ = cos(rad)

        // 2. 横向网格线
        for (r in 0 until SIZE) {
            // Row 0 is the far row: r = 0 gives +2.45 forward, r = 14 gives -2.45, and r = 7
            // crosses origin.
            val dZ = (7.0 - r) * STEP
            val lineLoc = origin.clone()
            lineLoc.x += fX * dZ
            lineLoc.z += fZ * dZ
            val line = MinigamePlugin.applyAntiDespawn(world.spawnEntity(lineLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay)
            line.block = Material.BLACK_CONCRETE.createBlockData()
            
            // Each slab is centered on its spawn point along its length and width and lies on the
            // base top; the entity yaw turns the local x axis to run along the board's right
            // direction.
            val pos = Vector3f(-LINE_LEN / 2f, BASE_H, -LINE_W / 2f)
            line.transformation = Transformation(pos, IDENTITY, Vector3f(LINE_LEN, LINE_H, LINE_W), IDENTITY)
            line.brightness = FULL_BRIGHT
            line.setRotation(boardYaw, 0f)
            boardLines.add(line)
        }

        // 3. 纵向网格线
        for (c in 0 until SIZE) {
            // Column 0 is on the left: c = 0 gives -2.45 along right, c = 14 gives +2.45.
            val dX = (c - 7.0) * STEP
            val lineLoc = origin.clone()
            lineLoc.x += rX * dX
            lineLoc.z += rZ * dX
            val line = MinigamePlugin.applyAntiDespawn(world.spawnEntity(lineLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay)
            line.block = Material.BLACK_CONCRETE.createBlockData()
            
            // Same slab as the rows, but long on local z, so after the yaw it runs along the
            // forward direction.
            val pos = Vector3f(-LINE_W / 2f, BASE_H, -LINE_LEN / 2f)
            line.transformation = Transformation(pos, IDENTITY, Vector3f(LINE_W, LINE_H, LINE_LEN), IDENTITY)
            line.brightness = FULL_BRIGHT
            line.setRotation(boardYaw, 0f)
            boardLines.add(line)
        }

        // 4. 中心交叉点星位
        val starCoords = listOf(3, 7, 11)
        for (sr in starCoords) {
            for (sc in starCoords) {
                val loc = gridLoc(sr, sc)
                val star = MinigamePlugin.applyAntiDespawn(world.spawnEntity(loc, EntityType.BLOCK_DISPLAY) as BlockDisplay)
                star.block = Material.BLACK_CONCRETE.createBlockData()
                
                val pos = Vector3f(-STAR_S / 2f, 0.051f, -STAR_S / 2f)
                star.transformation = Transformation(pos, IDENTITY, Vector3f(STAR_S, STAR_H, STAR_S), IDENTITY)
                star.brightness = FULL_BRIGHT
                star.setRotation(boardYaw, 0f)
                boardStars.add(star)
            }
        }

        // 5. 生成摄像面 UI
        val nearFwd = -2.8 // 棋盘近侧

        // Panels are stacked at heights 2.2, 1.7 and 1.2 above origin, half a block apart.
        titleDisplay = spawnText(world, uiLoc(0.0, nearFwd, 2.2),
            Component.text(LangManager.raw("gomoku.hologram_title"))
                .color(TextColor.color(0xFFAB91)) // 暖橙色
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false))

        statusDisplay = spawnText(world, uiLoc(0.0, nearFwd, 1.7),
            Component.text(LangManager.raw("gomoku.hologram_ctrl_idle"))
                .color(TextColor.color(0xA0D0FF))) // 淡蓝色

        ctrlDisplay = spawnText(world, uiLoc(0.0, nearFwd, 1.2),
            Component.text(LangManager.raw("gomoku.hologram_idle_desc"))
                .color(TextColor.color(0xB0BEC5))) // 淡灰色说明

        // 6. 生成排行榜面板（右侧）
        spawnRankingPanel(world, rankEntries)
    }

    /**
     * Relies on spawnIdle having created the three text panels, which the non-null assertions
     * below then overwrite with in-game text.
     */
    fun spawnActive(player1Name: String, player2Name: String, seconds: Int, rankEntries: List<GomokuLeaderboard.Entry> = emptyList()) {
        spawnIdle(rankEntries) // 在生成等待状态的所有组件后，覆盖 UI 文本
        
        // Passing a world-less origin to spawnIdle leaves these fields unset, so this requires a
        // world on origin.
        applyText(titleDisplay!!, Component.text(LangManager.raw("gomoku.hologram_active_title"))
            .color(TextColor.color(0xFFF59D)) // 活动中金黄色
            .decorate(TextDecoration.BOLD))
        applyText(statusDisplay!!, vsComp(player1Name, player2Name))
        applyText(ctrlDisplay!!, LangManager.msg("gomoku.hologram_active_ctrl", "%seconds%" to seconds.toString())
            .color(TextColor.color(0xFFF59D)))
    }

    /**
     * Only adds stones for cells that became occupied since the last call and never removes a
     * stone when a cell empties. Any state other than EMPTY or BLACK is drawn white.
     */
    fun update(logic: GomokuLogic, seconds: Int, p1Name: String, p2Name: String) {
        val world = origin.world ?: return
        
        // 更新棋盘棋子
        for (r in 0 until SIZE) {
            for (c in 0 until SIZE) {
                val state = logic.board[r][c]
                val currentDisplay = cellStones[r][c]
                
                // If several cells are new in one call, they are spawned in row-major order, and
                // only the last of them keeps its glow; for example, new stones at (3,4) and (5,1)
                // leave (5,1) glowing.
                if (state != GomokuLogic.EMPTY && currentDisplay == null) {
                    val loc = gridLoc(r, c)
                    val stoneMat = when (state) {
                        GomokuLogic.BLACK -> Material.BLACK_CONCRETE // 黑子
                        else -> Material.WHITE_CONCRETE // 白子
                    }
                    
                    val stoneDisplay = MinigamePlugin.applyAntiDespawn(world.spawnEntity(loc, EntityType.BLOCK_DISPLAY) as BlockDisplay)
                    stoneDisplay.block = stoneMat.createBlockData()
                    stoneDisplay.transformation = Transformation(STONE_OFFSET, IDENTITY, STONE_SCALE, IDENTITY)
                    stoneDisplay.brightness = FULL_BRIGHT
                    stoneDisplay.setRotation(boardYaw, 0f)
                    stoneDisplay.isGlowing = true
                    
                    cellStones[r][c] = stoneDisplay
                    
                    // 仅最新落子发光
                    lastPlacedStone?.isGlowing = false
                    lastPlacedStone = stoneDisplay
                }
            }
        }

        // 更新 UI 实时状态
        if (!logic.isGameOver && statusDisplay != null && ctrlDisplay != null) {
            // The current player's name is tinted green for black's turn and pink for white's;
            // p1Name is treated as black and p2Name as white.
            val colorHex = if (logic.currentTurn == GomokuLogic.BLACK) "#A5D6A7" else "#F48FB1" // 绿：黑方 | 粉红：白方
            val turnTextKey = if (logic.currentTurn == GomokuLogic.BLACK) "gomoku.hologram_turn_black" else "gomoku.hologram_turn_white"
            val playerName = if (logic.currentTurn == GomokuLogic.BLACK) p1Name else p2Name
            val turnText = LangManager.raw(turnTextKey)
            // Names may contain § color codes, so they are parsed as legacy text instead of being
            // used as literal text.
            val legacyName = LegacyComponentSerializer.legacySection().deserialize(playerName)
            val infoMsg = LangManager.msg("gomoku.hologram_info_prefix", "%seconds%" to seconds.toString()).color(TextColor.color(0xECEFF1))
                .append(legacyName.color(TextColor.fromHexString(colorHex)!!).decorate(TextDecoration.BOLD))
                .append(LangManager.msg("gomoku.hologram_info_suffix", "%turn%" to turnText).color(TextColor.color(0xECEFF1)))

            // The status line is rewritten on every update, so it always shows the names passed in
            // this call.
            applyText(statusDisplay!!, vsComp(p1Name, p2Name))
            applyText(ctrlDisplay!!, infoMsg)
        }
    }
    
    /**
     * Does nothing if the panels are not spawned. Any winnerType other than BLACK or WHITE shows
     * the draw text without a name.
     */
    fun showResult(winnerType: Int, winnerName: String, p1Name: String, p2Name: String) {
        if (titleDisplay == null || statusDisplay == null || ctrlDisplay == null) return
        
        applyText(titleDisplay!!, Component.text(LangManager.raw("gomoku.hologram_end_title"))
            .color(TextColor.color(0xEF9A9A)) // 终结淡红
            .decorate(TextDecoration.BOLD))
        applyText(statusDisplay!!, vsComp(p1Name, p2Name))
        
        val resultSuffix = Component.text(LangManager.raw("gomoku.hologram_result_suffix"))
        val resultMsg = when (winnerType) {
            GomokuLogic.BLACK -> Component.text(LangManager.raw("gomoku.hologram_result_black_prefix")).color(TextColor.color(0xA5D6A7))
                .append(LegacyComponentSerializer.legacySection().deserialize(winnerName).decorate(TextDecoration.BOLD))
                .append(resultSuffix)
            GomokuLogic.WHITE -> Component.text(LangManager.raw("gomoku.hologram_result_white_prefix")).color(TextColor.color(0xF48FB1))
                .append(LegacyComponentSerializer.legacySection().deserialize(winnerName).decorate(TextDecoration.BOLD))
                .append(resultSuffix)
            else -> Component.text(LangManager.raw("gomoku.hologram_result_draw")).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD)
        }
        applyText(ctrlDisplay!!, resultMsg)
    }

    /**
     * A null name shows the empty-table prompts; otherwise it shows that the named player is
     * waiting for an opponent.
     */
    fun updateWaitingStatus(waitingPlayerName: String?) {
        if (statusDisplay == null || ctrlDisplay == null) return
        
        if (waitingPlayerName == null) {
            applyText(statusDisplay!!, Component.text(LangManager.raw("gomoku.hologram_wait_idle_status")).color(TextColor.color(0xA0D0FF)))
            applyText(ctrlDisplay!!, Component.text(LangManager.raw("gomoku.hologram_wait_idle_ctrl")).color(TextColor.color(0xB0BEC5)))
        } else {
            val name = LegacyComponentSerializer.legacySection().deserialize(waitingPlayerName)
            val status = Component.text(LangManager.raw("gomoku.hologram_wait_active_status_prefix")).color(TextColor.color(0xFFF59D))
                .decorate(TextDecoration.BOLD)
                .append(name)
            applyText(statusDisplay!!, status)
            applyText(ctrlDisplay!!, Component.text(LangManager.raw("gomoku.hologram_wait_active_ctrl")).color(TextColor.color(0xA5D6A7)))
        }
    }

    /**
     * Does nothing when the ranking panel is missing, so it is harmless before spawnIdle or after
     * remove.
     */
    fun updateRanking(rankEntries: List<GomokuLeaderboard.Entry>) {
        rankingDisplay?.let { applyText(it, rankingComp(rankEntries)) }
    }
    
    /**
     * Every field ends null or empty, so a second call finds nothing left to remove.
     */
    fun remove() {
        boardBase?.remove()
        boardBase = null
        
        for (line in boardLines) line.remove()
        boardLines.clear()
        
        for (star in boardStars) star.remove()
        boardStars.clear()
        
        for (r in 0 until SIZE) {
            for (c in 0 until SIZE) {
                cellStones[r][c]?.remove()
                cellStones[r][c] = null
            }
        }
        // The glowing stone was already removed through cellStones; only the reference is cleared
        // here.
        lastPlacedStone = null
        
        titleDisplay?.remove(); titleDisplay = null
        statusDisplay?.remove(); statusDisplay = null
        ctrlDisplay?.remove(); ctrlDisplay = null
        rankingDisplay?.remove(); rankingDisplay = null
    }

    // ── 内部辅助 ──────────────────────────────────────────────

    private var rankingDisplay: TextDisplay? = null

    /**
     * Placed 3.8 to the right of the panel column, at the status panel's 1.7 height, and
     * left-aligned so the rank rows line up.
     */
    private fun spawnRankingPanel(world: World, rankEntries: List<GomokuLeaderboard.Entry>) {
        // 与状态面板同高，放在右侧
        val nearFwd = -2.8
        rankingDisplay = spawnText(
            world, uiLoc(3.8, nearFwd, 1.7),
            rankingComp(rankEntries),
            UI_SCALE_RANKING,
            TextDisplay.TextAlignment.LEFT
        )
    }

    /**
     * Always produces a title plus exactly five lines. With two entries, ranks 1–2 show name and
     * wins, and ranks 3–5 use the unregistered placeholder; entries past the fifth are ignored.
     */
    private fun rankingComp(rankEntries: List<GomokuLeaderboard.Entry>): Component {
        var comp = Component.text(LangManager.raw("gomoku.hologram_ranking_title"))
            .color(TextColor.color(0xB2DFDB))
            .decorate(TextDecoration.BOLD)
            .decoration(TextDecoration.ITALIC, false)

        val topRank = rankEntries.size.coerceAtMost(5)
        for (i in 0 until 5) {
            if (i >= topRank) {
                comp = comp.append(Component.newline())
                    .append(LangManager.msg("gomoku.hologram_rank_unregistered", "%rank%" to "${i + 1}").color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false))
                continue
            }
            val entry = rankEntries[i]
            // Ranks 1–3 get gold, silver and bronze prefix colors, and ranks 4–5 share a gray.
            val rankColor = when (i) {
                0 -> TextColor.color(0xFFD54F) // 金
                1 -> TextColor.color(0xB0BEC5) // 银
                2 -> TextColor.color(0xFFAB91) // 铜
                else -> TextColor.color(0x90A4AE)
            }
            val nameComp = LegacyComponentSerializer.legacySection().deserialize(entry.name).decoration(TextDecoration.ITALIC, false)
            comp = comp.append(Component.newline())
                .append(LangManager.msg("gomoku.hologram_rank_prefix", "%rank%" to "${i + 1}").color(rankColor).decoration(TextDecoration.ITALIC, false))
                .append(nameComp)
                .append(LangManager.msg("gomoku.hologram_rank_wins", "%wins%" to "${entry.wins}").color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
        return comp
    }
    /**
     * Builds a one-line matchup with p1 in black's green and p2 in white's pink, each followed by
     * its side label.
     */
    private fun vsComp(p1Name: String, p2Name: String): Component {
        val p1 = LegacyComponentSerializer.legacySection().deserialize(p1Name).color(TextColor.color(0xA5D6A7)).decorate(TextDecoration.BOLD)
        val p2 = LegacyComponentSerializer.legacySection().deserialize(p2Name).color(TextColor.color(0xF48FB1)).decorate(TextDecoration.BOLD)
        return Component.text().append(p1).append(Component.text(LangManager.raw("gomoku.hologram_vs_black")).color(TextColor.color(0xECEFF1)))
            .append(p2).append(Component.text(LangManager.raw("gomoku.hologram_vs_white")).color(TextColor.color(0xECEFF1))).build()
    }

    /**
     * Maps board row and column to a world position using the same basis and offsets as the grid
     * lines, so each stone and star lands on a line intersection; (7,7) returns origin's x/z.
     */
    private fun gridLoc(r: Int, c: Int): Location {
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(rad)
        val rZ = -sin(rad)
        val fX = -sin(rad)
        val fZ = cos(rad)

        val dX = (c - 7.0) * STEP
        val dZ = (7.0 - r) * STEP

        val loc = origin.clone()
        loc.x += (dX * rX + dZ * fX)
        loc.z += (dX * rZ + dZ * fZ)
        return loc
    }

    /** 在棋盘局部坐标系中计算 UI 位置：right 向右，fwd 向前，y 向上 */
    private fun uiLoc(right: Double, fwd: Double, y: Double): Location {
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(rad)
        val rZ = -sin(rad)
        val fX = -sin(rad)
        val fZ = cos(rad)

        val loc = origin.clone()
        loc.x += rX * right + fX * fwd
        loc.z += rZ * right + fZ * fwd
        loc.y += y
        return loc
    }

    /** 若 holoConfig.bold 为 false，为文字组件强制关闭 BOLD 效果 */
    private fun Component.applyHoloBold(): Component =
        if (holoConfig.bold) this.decorate(TextDecoration.BOLD)
        else this.decoration(TextDecoration.BOLD, net.kyori.adventure.text.format.TextDecoration.State.FALSE)

    /**
     * All text panels go through here so they share the hologram settings: facing, billboard mode,
     * background, shadow, brightness and scale.
     */
    private fun spawnText(
        world: World,
        loc: Location,
        comp: Component,
        baseScale: org.joml.Vector3f = UI_SCALE,
        alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER
    ): TextDisplay {
        val spawnLoc = loc.clone().apply {
            // The panel's yaw follows the board plus the configured extra turn, wrapped with %;
            // for example, yaw 350 plus 20 gives 10, while negative sums stay negative.
            yaw   = (this@GomokuBoard.boardYaw + holoConfig.rotateYaw) % 360f
            pitch = holoConfig.rotatePitch
        }
        val td = MinigamePlugin.applyAntiDespawn(world.spawnEntity(spawnLoc, EntityType.TEXT_DISPLAY) as TextDisplay)
        td.alignment    = alignment
        // Fixed wrap width shared by every panel.
        td.lineWidth    = 400
        // 应用配置中的 billboard
        td.billboard    = holoConfig.billboard
        // 背景判断：alpha == 0 时使用默认背景
        if (holoConfig.backgroundColor.alpha == 0) {
            // A fully transparent configured color selects the client's default background instead
            // of an invisible one.
            td.isDefaultBackground = true
        } else {
            td.isDefaultBackground = false
            td.backgroundColor     = holoConfig.backgroundColor
        }
        td.isShadowed   = holoConfig.textShadow
        td.brightness   = FULL_BRIGHT
        // 应用 scale 配置
        val finalScale = org.joml.Vector3f(baseScale).mul(holoConfig.scale)
        td.transformation = Transformation(org.joml.Vector3f(), IDENTITY, finalScale, IDENTITY)
        td.text(comp.applyHoloBold())
        return td
    }

    /**
     * Text updates also pass through applyHoloBold, so rewritten panels keep the same bold setting
     * as newly spawned ones.
     */
    private fun applyText(display: TextDisplay, comp: Component) {
        display.text(comp.applyHoloBold())
    }
}
