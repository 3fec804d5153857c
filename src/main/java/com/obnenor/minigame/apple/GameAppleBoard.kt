/*
 * Builds and refreshes the apple game's board out of display entities. Each grid cell gets one
 * block display and one text display, and title, score, control-hint and ranking text displays are
 * placed around them, all positioned from an origin and a yaw. spawnIdle or spawnActive creates
 * the entities; update repaints every cell and the score from a GameAppleLogic; showResult and
 * updateRanking rewrite single panels; remove despawns everything and clears the references. The
 * spawn methods assign new entities straight into the stored fields, so remove must run before
 * spawning again on a board that is already up.
 */
package com.obnenor.minigame.apple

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
 * 사과게임 12×18 홀로그램 보드
 *
 * 칸 (r, c)의 중심 = origin + (c − 8.5)·STEP·right + (5.5 − r)·STEP·forward (GameAppleManager.getBoardTile과 같다).
 * 0행이 먼 쪽, 0열이 왼쪽. 제목/점수/조작 안내는 가까운 쪽 가장자리 위, 랭킹은 오른쪽.
 */
class GameAppleBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig(),
) {

    companion object {
        /**
         * Taken from the logic, so the entity arrays and logic.board always share their
         * dimensions.
         */
        const val ROWS = GameAppleLogic.ROWS
        const val COLS = GameAppleLogic.COLS

        /** 칸 중심 간격 (2048의 절반) */
        const val STEP = 0.525

        /** The click plane at origin.y + 0.07 is half this height. */
        const val BLOCK_H = 0.14

        /**
         * Tile width and depth in blocks. At 0.46 inside a 0.525 step, neighbouring tiles are
         * 0.065 apart.
         */
        private const val BLOCK_S = 0.46f
        /**
         * One identity rotation, shared by every Transformation built here.
         */
        private val ID_QUAT       = Quaternionf()
        /**
         * A block display grows from its corner, so shifting it back by half its width on x and z
         * centres the tile on its grid point.
         */
        private val BLOCK_OFFSET  = Vector3f(-BLOCK_S / 2f, 0f, -BLOCK_S / 2f)
        private val BLOCK_SCALE   = Vector3f(BLOCK_S, BLOCK_H.toFloat(), BLOCK_S)
        /**
         * Cell digits use 0.5, UI panels 0.6 and the ranking 0.55. spawnText also multiplies the
         * UI and ranking scales by holoConfig.scale; cell text is not multiplied.
         */
        private val TEXT_SCALE    = Vector3f(0.5f, 0.5f, 0.01f)
        private val UI_SCALE      = Vector3f(0.6f, 0.6f, 0.01f)
        private val RANKING_SCALE = Vector3f(0.55f, 0.55f, 0.01f)
        /**
         * Block light and sky light both at 15, so tiles look the same in darkness as in daylight.
         */
        private val FULL_BRIGHT   = Display.Brightness(15, 15)
        /**
         * Alpha 0, making the background behind cell digits invisible.
         */
        private val TRANSPARENT   = Color.fromARGB(0)

        /** 사과는 빨강, 선택 모서리는 노랑, 선택 영역 안은 주황, 지워진 칸은 회색 */
        fun tileMaterial(v: Int, selected: Boolean, corner: Boolean): Material = when {
            // An empty cell takes priority over corner, so a selection corner on a cleared cell
            // shows light grey, not yellow.
            v == 0   -> if (selected) Material.LIGHT_GRAY_CONCRETE else Material.GRAY_CONCRETE
            corner   -> Material.YELLOW_CONCRETE
            selected -> Material.ORANGE_CONCRETE
            else     -> Material.RED_CONCRETE
        }
    }

    /**
     * Indexed [row][col], like logic.board. Entries are null until spawnGrid runs and again after
     * remove.
     */
    private val cellBlocks = Array(ROWS) { arrayOfNulls<BlockDisplay>(COLS) }
    private val cellTexts  = Array(ROWS) { arrayOfNulls<TextDisplay>(COLS) }
    private var titleDisplay: TextDisplay? = null
    private var scoreDisplay: TextDisplay? = null
    private var ctrlDisplay: TextDisplay? = null
    private var rankingDisplay: TextDisplay? = null

    /**
     * scoreDisplay is not spawned here, so a later update on an idle board repaints cells but
     * skips the score line.
     */
    fun spawnIdle(rankEntries: List<GameAppleLeaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        // Row 11 sits at (5.5 − 11)·STEP forward, which is −5.5·STEP, so the title and hints float
        // above the near row, 1.0 to 1.9 blocks up.
        val uiFwd = -(STEP * 5.5)
        titleDisplay = spawnText(world, uiLoc(0.0, uiFwd, 1.9), titleComp())
        ctrlDisplay  = spawnText(world, uiLoc(0.0, uiFwd, 1.0),
            Component.text(LangManager.raw("apple.hologram_ctrl_idle")).color(TextColor.color(0xA0D0FF)).decoration(TextDecoration.ITALIC, false))
        spawnGrid(world)
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            // Every cell starts red with no digit, whatever state the logic holds.
            cellBlocks[r][c]?.block = Material.RED_CONCRETE.createBlockData()
            cellTexts[r][c]?.text(Component.empty())
        }
        spawnRankingPanel(world, rankEntries)
    }

    fun spawnActive(logic: GameAppleLogic, secondsRemaining: Int, rankEntries: List<GameAppleLeaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        val uiFwd = -(STEP * 5.5)
        titleDisplay = spawnText(world, uiLoc(0.0, uiFwd, 1.9), titleComp())
        // Spawned with score 0; the update call just after it writes in the logic's real score.
        scoreDisplay = spawnText(world, uiLoc(0.0, uiFwd, 1.45), scoreComp(0, secondsRemaining))
        ctrlDisplay  = spawnText(world, uiLoc(0.0, uiFwd, 1.0),
            Component.text(LangManager.raw("apple.hologram_ctrl_active")).color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false))
        spawnGrid(world)
        // Must come after spawnGrid. Before that the arrays are empty, and the safe calls in
        // update would skip every cell.
        update(logic, secondsRemaining)
        spawnRankingPanel(world, rankEntries)
    }

    /** 숫자, 선택 영역, 점수/남은 시간 갱신 */
    fun update(logic: GameAppleLogic, secondsRemaining: Int) {
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val v = logic.board[r][c]
            val selected = logic.isSelected(r, c)
            // Only the two cells equal to selectedStart or selectedEnd count as corners, even when
            // the selection is larger.
            val corner = (r to c) == logic.selectedStart || (r to c) == logic.selectedEnd
            cellBlocks[r][c]?.block = tileMaterial(v, selected, corner).createBlockData()
            // Corner digits are black on the yellow tile and all others are white. A cell holding
            // 0 shows no digit.
            cellTexts[r][c]?.text(
                if (v == 0) Component.empty()
                else Component.text(v.toString()).color(TextColor.color(if (corner) 0x000000 else 0xFFFFFF))
                    .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
        // Null on idle boards, so the score and time only appear on boards built by spawnActive.
        scoreDisplay?.applyText(scoreComp(logic.score, secondsRemaining))
    }

    /** 시간 종료: 제목에 최종 점수 표시 */
    fun showResult(score: Long) {
        // %,d with Locale.US groups thousands with commas whatever the server's locale; for
        // example, 12345 becomes 12,345.
        titleDisplay?.applyText(
            LangManager.msg("apple.hologram_result_title", "%score%" to String.format(Locale.US, "%,d", score))
                .color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
    }

    fun updateRanking(entries: List<GameAppleLeaderboard.Entry>) {
        rankingDisplay?.applyText(buildRankingComp(entries))
    }

    /**
     * Despawns everything first and then nulls every reference, so isBaseDead reads true and a
     * later spawn starts from empty fields.
     */
    fun remove() {
        for (r in 0 until ROWS) for (c in 0 until COLS) { cellBlocks[r][c]?.remove(); cellTexts[r][c]?.remove() }
        listOf(titleDisplay, scoreDisplay, ctrlDisplay, rankingDisplay).forEach { it?.remove() }
        for (r in 0 until ROWS) for (c in 0 until COLS) { cellBlocks[r][c] = null; cellTexts[r][c] = null }
        titleDisplay = null; scoreDisplay = null; ctrlDisplay = null; rankingDisplay = null
    }

    /** 모서리 칸 (0,0)의 블록 엔티티가 없거나 죽었으면 true */
    val isBaseDead: Boolean
        get() {
            // Only cell (0,0) is sampled; the whole board counts as dead when that one entity is.
            val block = cellBlocks[0][0] ?: return true
            return !block.isValid || block.isDead
        }

    private fun spawnGrid(world: World) {
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val blockLoc = gridLoc(r, c)
            // The digit sits 0.04 above the tile's top face at BLOCK_H, so the block does not hide
            // it.
            val textLoc  = blockLoc.clone().apply { y += BLOCK_H + 0.04 }
            cellBlocks[r][c] = (world.spawnEntity(blockLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay).let { MinigamePlugin.applyAntiDespawn(it) }.also { initBlock(it) }
            cellTexts[r][c]  = (world.spawnEntity(textLoc,  EntityType.TEXT_DISPLAY)  as TextDisplay).let  { MinigamePlugin.applyAntiDespawn(it) }.also { initText(it)  }
        }
    }

    /**
     * Left-aligned so the ranking lines start in a column. The panel sits STEP·11 = 5.775 blocks
     * right of origin, 1.5 blocks up, at the board's middle depth.
     */
    private fun spawnRankingPanel(world: World, entries: List<GameAppleLeaderboard.Entry>) {
        // Right of the board's edge at 4.725, clear of the grid.
        rankingDisplay = spawnText(world, uiLoc(STEP * 11, 0.0, 1.5), buildRankingComp(entries), RANKING_SCALE, TextDisplay.TextAlignment.LEFT)
    }

    private fun buildRankingComp(entries: List<GameAppleLeaderboard.Entry>): Component {
        var c: Component = Component.text(LangManager.raw("apple.hologram_ranking_title"))
            .color(TextColor.color(0xFFF59D))
            .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        // An empty list still produces two lines: the title and a no-records line.
        if (entries.isEmpty()) {
            return c.append(Component.newline()).append(
                Component.text(LangManager.raw("apple.hologram_no_records")).color(TextColor.color(0x78909C))
                    .decoration(TextDecoration.ITALIC, false))
        }
        // Places 1 to 3 each get their own colour and every later place shares a fourth; the shown
        // rank is i + 1.
        entries.forEachIndexed { i, e ->
            val rankColor = when (i) {
                0    -> TextColor.color(0xFFD700)
                1    -> TextColor.color(0xC0C0C0)
                2    -> TextColor.color(0xCD7F32)
                else -> TextColor.color(0x90A4AE)
            }
            // Parsed with the § serializer, so § colour codes in the name, as getPlayerName
            // produces them, show as colours.
            val nameComp = LegacyComponentSerializer.legacySection().deserialize(e.displayName)
                .decoration(TextDecoration.ITALIC, false)
            c = c
                .append(Component.newline())
                .append(LangManager.msg("apple.hologram_rank_prefix", "%rank%" to "${i + 1}").color(rankColor).decoration(TextDecoration.ITALIC, false))
                .append(nameComp)
                .append(LangManager.msg("apple.hologram_rank_score", "%score%" to String.format(Locale.US, "%,d", e.score)).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        }
        return c
    }

    /**
     * Applied to every UI text when it spawns and on each applyText. With holoConfig.bold false,
     * bold set on the outer component is turned off, while appended children keep their own bold.
     */
    private fun applyHoloBold(comp: Component): Component =
        if (holoConfig.bold) comp.decorate(TextDecoration.BOLD)
        else comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    /**
     * Faces the board's yaw plus holoConfig.rotateYaw, wrapped with % 360 (300 + 90 gives 30), and
     * tilts by holoConfig.rotatePitch.
     */
    private fun spawnText(world: World, loc: Location, comp: Component, scale: Vector3f = UI_SCALE, alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER): TextDisplay =
        (world.spawnEntity(loc.clone().also { it.yaw = (boardYaw + holoConfig.rotateYaw) % 360f; it.pitch = holoConfig.rotatePitch }, EntityType.TEXT_DISPLAY) as TextDisplay)
            .let { MinigamePlugin.applyAntiDespawn(it) }.also { e ->
            e.alignment    = alignment
            e.lineWidth    = 400
            e.billboard    = holoConfig.billboard
            // A fully transparent configured colour switches to the client's default background
            // instead of an invisible one.
            if (holoConfig.backgroundColor.alpha == 0) {
                e.isDefaultBackground = true
            } else {
                e.isDefaultBackground = false
                e.backgroundColor = holoConfig.backgroundColor
            }
            e.isShadowed   = holoConfig.textShadow
            e.brightness   = FULL_BRIGHT
            // Each axis is multiplied by holoConfig.scale; for example, UI_SCALE 0.6 at scale 1.2
            // becomes 0.72.
            e.transformation = Transformation(Vector3f(), ID_QUAT, Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale), ID_QUAT)
            e.text(applyHoloBold(comp))
        }

    /**
     * Routes later text changes through applyHoloBold, so they follow the same bold rule as at
     * spawn.
     */
    private fun TextDisplay.applyText(comp: Component) { text(applyHoloBold(comp)) }

    private fun initBlock(e: BlockDisplay) {
        e.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT)
        e.brightness = FULL_BRIGHT
    }

    /**
     * Cell digits ignore holoConfig, using a fixed CENTER billboard, a transparent background and
     * no shadow, so the hologram command only restyles the UI panels.
     */
    private fun initText(e: TextDisplay) {
        e.billboard            = Display.Billboard.CENTER
        e.alignment            = TextDisplay.TextAlignment.CENTER
        e.lineWidth            = 200
        e.isDefaultBackground  = false
        e.backgroundColor      = TRANSPARENT
        e.isShadowed           = false
        e.brightness           = FULL_BRIGHT
        e.transformation       = Transformation(Vector3f(), ID_QUAT, TEXT_SCALE, ID_QUAT)
    }

    /** Same right/forward basis as Game2048Board.gridLoc, with 12 × 18 cells centred on origin. */
    private fun gridLoc(r: Int, c: Int): Location {
        // Right is (−cos, −sin) and forward is (−sin, cos) on x/z. At yaw 0, right points to −x
        // and forward to +z, so column 0 lies toward +x and row 0 toward +z.
        val yawRad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(yawRad); val rZ = -sin(yawRad)
        val fX = -sin(yawRad); val fZ =  cos(yawRad)
        return origin.clone().also {
            it.x += (c - 8.5) * STEP * rX + (5.5 - r) * STEP * fX
            it.z += (c - 8.5) * STEP * rZ + (5.5 - r) * STEP * fZ
        }
    }

    /**
     * Same basis as gridLoc, but right and forward are given in blocks instead of cell steps, plus
     * an upward offset.
     */
    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        val yawRad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(yawRad); val rZ = -sin(yawRad)
        val fX = -sin(yawRad); val fZ =  cos(yawRad)
        return origin.clone().also { it.x += right * rX + fwd * fX; it.z += right * rZ + fwd * fZ; it.y += up }
    }

    private fun titleComp(): TextComponent =
        Component.text(LangManager.raw("apple.hologram_title")).color(TextColor.color(0xEF5350))
            .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)

    private fun scoreComp(score: Long, seconds: Int): Component =
        LangManager.msg("apple.hologram_info", "%score%" to score.toString(), "%seconds%" to seconds.toString())
            .color(TextColor.color(0xB0BEC5)).decoration(TextDecoration.ITALIC, false)
}
