/*
 * Builds and animates a floating Lights Out board out of display entities placed around an origin
 * point and turned by a yaw. spawnIdle or spawnActive first creates the title, the status line, a
 * grid of floor plates with text markers above them and a ranking panel, and keeps each entity in
 * a field; spawnActive also adds a quit plate one row in front of the grid. While a game runs,
 * update repaints every cell from the logic's grid and rewrites the status line, and pressBlock
 * plays a short sinking animation that a delayed task undoes three ticks later. showResult and
 * updateRanking rewrite texts that already exist, and gridLoc and uiLoc turn board-relative
 * offsets into world positions using the same right and forward axes. remove deletes every entity
 * and clears the fields, after which the update methods do nothing and isBaseDead reports true.
 */
package com.obnenor.minigame.lightsout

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
 * ライツアウト用ホログラムボード
 *
 * ── ボードの向き ──────────────────────────────────────────
 *   cellBlocks[r][c] = 格子マス (r,c) の床面に置く BlockDisplay
 *   cellTexts [r][c] = 各マスの上に表示する TextDisplay（点灯時は 💡）
 *   row = 0 は盤面の奥（forward 方向）… 4 は手前
 *   col = 0 … 4 は right 方向へ並ぶ（col 2 が中心）
 *   boardYaw = 盤面の向き（yaw）
 */
class GameLightsOutBoard(
    private val origin:   Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig()
) {

    // ── ホログラム要素 ──────────────────────────────────────
    /** 格子マスの床面にある BlockDisplay */
    private val cellBlocks = Array(GameLightsOutLogic.SIZE) { arrayOfNulls<BlockDisplay>(GameLightsOutLogic.SIZE) }
    /** 各マスの上に乗っている TextDisplay */
    private val cellTexts  = Array(GameLightsOutLogic.SIZE) { arrayOfNulls<TextDisplay>(GameLightsOutLogic.SIZE) }

    private var titleDisplay: TextDisplay? = null
    /**
     * Status line under the title: spawn sets the idle or active hint, update replaces it with
     * progress, and showResult replaces it with the final click count.
     */
    private var ctrlDisplay:  TextDisplay? = null
    /**
     * Created by spawnRankingPanel; updateRanking rebuilds its whole text from a fresh entry list
     * instead of editing single lines.
     */
    private var rankingDisplay: TextDisplay? = null
    /** ゲーム終了マスの BlockDisplay */
    private var quitBlock: BlockDisplay? = null
    /** ゲーム終了マスの上の TextDisplay */
    private var quitText: TextDisplay? = null

    // ════════════════════════════════════════════════════════
    //  スポーン
    // ════════════════════════════════════════════════════════

    fun spawnIdle(rankEntries: List<GameLightsOutLeaderboard.Entry> = emptyList()) {
        // If the origin has no world, nothing is spawned and every field keeps its previous value.
        val world = origin.world ?: return
        titleDisplay = spawnText(world, uiLoc(0.0, 0.0,  2.5),
            Component.text(LangManager.raw("lightsout.hologram_title"))
                .color(TextColor.color(0xFFF59D))
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false))

        ctrlDisplay = spawnText(world, uiLoc(0.0, 0.0, 2.1),
            Component.text(LangManager.raw("lightsout.hologram_ctrl_idle"))
                .color(TextColor.color(0xA0D0FF))
                .decoration(TextDecoration.ITALIC, false))

        // Idle mode paints a fixed cross pattern, so the board looks lit before any game starts.
        spawnGrid(world, active = false)
        spawnRankingPanel(world, rankEntries)
    }

    /**
     * Same title and status layout as spawnIdle, but the grid cells stay unpainted until the first
     * update call, and a quit plate is added.
     */
    fun spawnActive(rankEntries: List<GameLightsOutLeaderboard.Entry> = emptyList()) {
        val world = origin.world ?: return
        titleDisplay = spawnText(world, uiLoc(0.0, 0.0,  2.5),
            Component.text(LangManager.raw("lightsout.hologram_title"))
                .color(TextColor.color(0xFFF59D))
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false))

        ctrlDisplay = spawnText(world, uiLoc(0.0, 0.0, 2.1),
            Component.text(LangManager.raw("lightsout.hologram_ctrl_active"))
                .color(TextColor.color(0xFFE082))
                .decoration(TextDecoration.ITALIC, false))

        spawnGrid(world, active = true)

        // ── ゲーム終了マス（床は格子(5,2)=中央下端） ──
        val quitFloor = gridLoc(5, 2)
        // The text height of BLOCK_H + 0.08 matches what spawnGrid uses for cell texts, so
        // pressBlock can apply one lowering rule to both.
        val quitAbove = quitFloor.clone().apply { y += BLOCK_H + 0.08 }

        // gridLoc(5, 2) is column 2, the centre line, one STEP past row 4, toward the near side of
        // the board; at yaw 0 that is the origin's z minus 2.85.
        quitBlock = (world.spawnEntity(quitFloor, EntityType.BLOCK_DISPLAY) as BlockDisplay)
            .let { MinigamePlugin.applyAntiDespawn(it) }
            .also { initBlock(it) }

        // テキスト（ブロック中央の上）
        quitText = (world.spawnEntity(quitAbove, EntityType.TEXT_DISPLAY) as TextDisplay)
            .let { MinigamePlugin.applyAntiDespawn(it) }
            .also { initText(it) }

        // Resting colour of the quit plate; pressBlock switches it to another material for three
        // ticks and then sets exactly this one again.
        quitBlock?.setBlock(Material.RED_CONCRETE.createBlockData())
        quitText?.text(
            Component.text(LangManager.raw("lightsout.hologram_quit_button"))
                .color(TextColor.color(0xFF8A80))
                .decorate(TextDecoration.BOLD)
        )

        spawnRankingPanel(world, rankEntries)
    }

    // ════════════════════════════════════════════════════════
    //  更新
    // ════════════════════════════════════════════════════════

    /** 全マスの表示と進行状況を更新 */
    fun update(logic: GameLightsOutLogic) {
        // A cell whose plate or text is missing is skipped, so before spawning or after remove
        // this loop changes nothing.
        for (r in 0 until GameLightsOutLogic.SIZE) {
            for (c in 0 until GameLightsOutLogic.SIZE) {
                val block = cellBlocks[r][c] ?: continue
                val dot   = cellTexts[r][c]  ?: continue
                // Plate colour and bulb icon come straight from logic.grid; pressBlock's delayed
                // reset uses the same two materials, so both paths paint a cell the same way.
                if (logic.grid[r][c]) {
                    block.setBlock(Material.YELLOW_CONCRETE.createBlockData())
                    dot.text(Component.text("💡").decorate(TextDecoration.BOLD))
                } else {
                    block.setBlock(Material.GRAY_CONCRETE.createBlockData())
                    dot.text(Component.empty())
                }
            }
        }

        // The value is recomputed on each call and truncated by integer division: a start 2999 ms
        // ago shows 2 seconds, so the time shown only moves when update is called.
        val elapsed = (System.currentTimeMillis() - logic.startTime) / 1000
        ctrlDisplay?.let {
            val msg = LangManager.msg("lightsout.hologram_progress",
                "%clicks%" to logic.clicks.toString(),
                "%seconds%" to elapsed.toString())
            applyText(it, msg.color(TextColor.color(0xFFF59D)).decoration(TextDecoration.ITALIC, false))
        }
    }

    /** クリア表示 */
    fun showResult(clicks: Int) {
        // Both texts are rewritten in place rather than spawned again; if the spawn methods never
        // ran, the fields are null and nothing happens.
        titleDisplay?.let {
            applyText(it, Component.text(LangManager.raw("lightsout.hologram_clear_title"))
                .color(TextColor.color(0xFFD700))
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false))
        }
        ctrlDisplay?.let {
            applyText(it, LangManager.msg("lightsout.hologram_clear_record", "%clicks%" to clicks.toString())
                .color(TextColor.color(0xFFFFFF))
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false))
        }
    }

    fun updateRanking(entries: List<GameLightsOutLeaderboard.Entry>) {
        // applyHoloBold sets bold only on the root component; appended children that set bold
        // themselves, such as the ranking scores, keep their own setting.
        rankingDisplay?.let { applyText(it, buildRankingComp(entries)) }
    }

    // ════════════════════════════════════════════════════════
    //  ブロックプレス演出
    //  押下で下げる → 3tick後に元に戻す
    // ════════════════════════════════════════════════════════

    /** 格子マス (r, c) を押したときの演出（押下で下げ、3tick後に元に戻す） */
    fun pressBlock(plugin: MinigamePlugin, r: Int, c: Int, logic: GameLightsOutLogic) {
        // 終了ボタン（5, 2）はトグルFXではなく、色を変えて下げるだけ
        if (r == 5 && c == 2) {
            // Reached only for the quit plate at (5, 2), which lies outside the cell arrays and so
            // is handled before any indexing; a missing plate or text ends the press without
            // effect.
            val block = quitBlock ?: return
            val text  = quitText  ?: return
            block.setBlock(Material.RED_TERRACOTTA.createBlockData())  // 押下状態の色
            // Keeps the horizontal centring offset and lowers only y, by 0.06, so the plate sinks
            // without shrinking.
            block.transformation = Transformation(
                Vector3f(BLOCK_OFFSET.x, -0.06f, BLOCK_OFFSET.z), ID_QUAT, BLOCK_SCALE, ID_QUAT)
            // The text drops from 0.08 to 0.02 above the plate top, the same 0.06 the plate sinks,
            // so it stays resting on the plate.
            val originalTextLoc = gridLoc(5, 2).apply { y += BLOCK_H + 0.08 }
            val pressedTextLoc  = gridLoc(5, 2).apply { y += BLOCK_H + 0.02 }
            text.teleport(pressedTextLoc)

            // Three ticks later, plate and text are put back; the validity checks skip entities
            // that were removed in the meantime, for example by remove.
            object : BukkitRunnable() {
                override fun run() {
                    if (block.isValid && !block.isDead) {
                        block.setBlock(Material.RED_CONCRETE.createBlockData())      // 元に戻す
                        block.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT)
                    }
                    if (text.isValid && !text.isDead) text.teleport(originalTextLoc)
                }
            }.runTaskLater(plugin, 3L)
            return
        }

        // For grid cells, r and c must lie inside the arrays; any out-of-range pair other than (5,
        // 2) throws here.
        val block = cellBlocks[r][c] ?: return
        val text  = cellTexts[r][c]  ?: return

        // ① 押下瞬間に色切り替え（点灯中→GOLD_BLOCK / 消灯中→BLACK_CONCRETE のフラッシュ）
        val wasOn = logic.grid[r][c]
        // The flash colour uses the cell state read now, while the restore below reads it again
        // when the task runs, so a toggle made between the two shows after the flash.
        block.setBlock(
            if (wasOn) Material.GOLD_BLOCK.createBlockData()
            else       Material.BLACK_CONCRETE.createBlockData()
        )

        // ② 床面ブロックをY軸で下げる（凹むだけ・横に小さくしない）
        block.transformation = Transformation(
            Vector3f(BLOCK_OFFSET.x, -0.06f, BLOCK_OFFSET.z), ID_QUAT, BLOCK_SCALE, ID_QUAT)

        // ③ テキストも追従して下げる
        val originalTextLoc = gridLoc(r, c).apply { y += BLOCK_H + 0.08 }
        val pressedTextLoc  = gridLoc(r, c).apply { y += BLOCK_H + 0.02 }
        text.teleport(pressedTextLoc)

        // ④ 3tick後に元に戻す
        object : BukkitRunnable() {
            override fun run() {
                // The colour comes from logic.grid at run time rather than from wasOn, matching
                // what update would paint.
                if (block.isValid && !block.isDead) {
                    // 現在の logic 状態に合わせて色を戻す
                    block.setBlock(
                        if (logic.grid[r][c]) Material.YELLOW_CONCRETE.createBlockData()
                        else                  Material.GRAY_CONCRETE.createBlockData()
                    )
                    // The y offset is zero again, which is the resting placement that initBlock
                    // set.
                    block.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT)
                }
                if (text.isValid && !text.isDead) text.teleport(originalTextLoc)
            }
        }.runTaskLater(plugin, 3L)
    }

    // ════════════════════════════════════════════════════════
    //  クリーンアップ
    // ════════════════════════════════════════════════════════

    fun remove() {
        // Entities are removed first and every reference is cleared afterwards, so later update,
        // pressBlock and isBaseDead calls see an empty board.
        for (r in 0 until GameLightsOutLogic.SIZE) {
            for (c in 0 until GameLightsOutLogic.SIZE) {
                cellBlocks[r][c]?.remove()
                cellTexts[r][c]?.remove()
            }
        }
        listOf(titleDisplay, ctrlDisplay, rankingDisplay, quitBlock, quitText).forEach { it?.remove() }
        for (r in 0 until GameLightsOutLogic.SIZE) {
            for (c in 0 until GameLightsOutLogic.SIZE) {
                cellBlocks[r][c] = null; cellTexts[r][c] = null
            }
        }
        titleDisplay = null; ctrlDisplay = null; rankingDisplay = null; quitBlock = null; quitText = null
    }

    // ════════════════════════════════════════════════════════
    //  プライベートヘルパー
    // ════════════════════════════════════════════════════════

    /**
     * 全マスの BlockDisplay + TextDisplay をスポーン
     * active=false のときは初期の点灯パターンも設定する
     */
    private fun spawnGrid(world: World, active: Boolean) {
        // Each cell gets a plate at floor level and a text BLOCK_H + 0.08 above it, both stored
        // under the same [r][c] index.
        for (r in 0 until GameLightsOutLogic.SIZE) {
            for (c in 0 until GameLightsOutLogic.SIZE) {
                val floorLoc = gridLoc(r, c)
                val topLoc   = floorLoc.clone().apply { y += BLOCK_H + 0.08 }

                val block = (world.spawnEntity(floorLoc, EntityType.BLOCK_DISPLAY) as BlockDisplay)
                    .let { MinigamePlugin.applyAntiDespawn(it) }
                    .also { initBlock(it) }
                val dot = (world.spawnEntity(topLoc, EntityType.TEXT_DISPLAY) as TextDisplay)
                    .let { MinigamePlugin.applyAntiDespawn(it) }
                    .also { initText(it) }

                // Only idle mode paints here; with active = true the plate and text stay unpainted
                // until update runs.
                if (!active) {
                    // 待機中の表示: 中央の行と列が ON（十字形）
                    val initialOn = (r == 2 || c == 2)
                    // The lit cells are row 2 and column 2; with rows and columns 0 to 4 that
                    // makes 9 lit cells.
                    if (initialOn) {
                        block.setBlock(Material.YELLOW_CONCRETE.createBlockData())
                        dot.text(Component.text("💡").decorate(TextDecoration.BOLD))
                    } else {
                        block.setBlock(Material.GRAY_CONCRETE.createBlockData())
                        dot.text(Component.empty())
                    }
                }
                cellBlocks[r][c] = block
                cellTexts [r][c] = dot
            }
        }
    }

    private fun spawnRankingPanel(world: World, entries: List<GameLightsOutLeaderboard.Entry>) {
        // Placed 3 right, 3 forward and 1.5 up in the board frame, which at yaw 0 is the origin
        // with x minus 3 and z plus 3; the text is left-aligned and slightly smaller than the
        // other UI text.
        rankingDisplay = spawnText(world, uiLoc(3.0, 3.0, 1.5), buildRankingComp(entries),
            RANKING_SCALE, TextDisplay.TextAlignment.LEFT)
    }

    private fun buildRankingComp(entries: List<GameLightsOutLeaderboard.Entry>): Component {
        var comp: Component = Component.text(LangManager.raw("lightsout.hologram_ranking_title"))
            .color(TextColor.color(0xFFF59D))
            .decorate(TextDecoration.BOLD)
            .decoration(TextDecoration.ITALIC, false)
        // An empty list still gives the header plus one placeholder line.
        if (entries.isEmpty()) {
            comp = comp.append(Component.newline())
                .append(Component.text(LangManager.raw("lightsout.hologram_no_records"))
                    .color(TextColor.color(0x78909C))
                    .decoration(TextDecoration.ITALIC, false))
        } else {
            // Entries are shown in list order. Indices 0 to 2 each get their own colour and every
            // later rank shares one, and the rank shown is i + 1.
            entries.forEachIndexed { i, entry ->
                val rankColor = when (i) {
                    0    -> TextColor.color(0xFFD700)
                    1    -> TextColor.color(0xC0C0C0)
                    2    -> TextColor.color(0xCD7F32)
                    else -> TextColor.color(0x90A4AE)
                }
                // Names are parsed as legacy section-sign text, so colour codes stored in a name
                // show as formatting and not as raw characters.
                val nameComp = LegacyComponentSerializer.legacySection().deserialize(entry.name)
                comp = comp
                    .append(Component.newline())
                    .append(LangManager.msg("lightsout.hologram_rank_prefix", "%rank%" to (i + 1).toString())
                        .color(rankColor).decoration(TextDecoration.ITALIC, false))
                    .append(nameComp)
                    .append(LangManager.msg("lightsout.hologram_rank_score", "%clicks%" to entry.clicks.toString())
                        .color(TextColor.color(0xFFF59D))
                        .decorate(TextDecoration.BOLD)
                        .decoration(TextDecoration.ITALIC, false))
            }
        }
        return comp
    }

    /** ホログラム設定のボールド指定を適用（true→強制ボールド / false→ボールド打ち消し） */
    private fun applyHoloBold(comp: Component): Component =
        if (holoConfig.bold) comp.decorate(TextDecoration.BOLD)
        else comp.decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    /**
     * Shared builder for the title, status and ranking texts. Billboard, background, shadow and
     * scale come from holoConfig here, unlike initText, which fixes these for the grid markers.
     */
    private fun spawnText(
        world: World, loc: Location, comp: Component,
        scale: Vector3f = UI_SCALE,
        alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER
    ): TextDisplay {
        // Yaw is the board yaw plus the config offset, wrapped with %: 300 + 90 gives 30. Kotlin's
        // % keeps the sign, so a negative sum stays negative.
        val e = (world.spawnEntity(loc.clone().also { it.yaw = (boardYaw + holoConfig.rotateYaw) % 360f; it.pitch = holoConfig.rotatePitch }, EntityType.TEXT_DISPLAY) as TextDisplay)
            .let { MinigamePlugin.applyAntiDespawn(it) }
            .apply {
                this.alignment     = alignment
                lineWidth          = 400
                billboard          = holoConfig.billboard
                // A fully transparent configured colour selects the client's default background;
                // any other alpha uses the configured colour itself.
                if (holoConfig.backgroundColor.alpha == 0) { setDefaultBackground(true) }
                else { setDefaultBackground(false); backgroundColor = holoConfig.backgroundColor }
                isShadowed         = holoConfig.textShadow
                brightness         = FULL_BRIGHT
                // The base scale is multiplied by the config factor on every axis: UI_SCALE 0.6
                // with a factor of 1.5 gives 0.9.
                val finalScale = org.joml.Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale)
                transformation     = Transformation(Vector3f(), ID_QUAT, finalScale, ID_QUAT)
            }
        e.text(applyHoloBold(comp))
        return e
    }

    /** 既存 TextDisplay にテキストをセット（ボールド設定を適用） */
    private fun applyText(e: TextDisplay, comp: Component) { e.text(applyHoloBold(comp)) }

    /**
     * BLOCK_OFFSET moves the plate back by half its width on x and z (0.85 / 2 = 0.425), so the
     * plate is centred on its spawn point.
     */
    private fun initBlock(e: BlockDisplay) {
        e.transformation = Transformation(BLOCK_OFFSET, ID_QUAT, BLOCK_SCALE, ID_QUAT)
        e.brightness     = FULL_BRIGHT
    }

    /**
     * Grid marker texts use a fixed centre billboard, a transparent background and TEXT_SCALE,
     * independent of holoConfig.
     */
    private fun initText(e: TextDisplay) {
        e.billboard        = Display.Billboard.CENTER
        e.alignment        = TextDisplay.TextAlignment.CENTER
        e.lineWidth        = 200
        e.setDefaultBackground(false)
        e.backgroundColor  = TRANSPARENT
        e.isShadowed       = false
        e.brightness       = FULL_BRIGHT
        e.transformation   = Transformation(Vector3f(), ID_QUAT, TEXT_SCALE, ID_QUAT)
    }

    /**
     * 格子座標 → ワールド座標
     *   Row 0 = 盤面の奥（forward 方向）
     *   Col 2 = 中心、Col が増えるほど right 方向
     *
     *   φ = 0°（boardYaw）:
     *     right 方向   = (-cos0, _, -sin0) = (-1, 0, 0) → -X
     *     forward 方向 = (-sin0, _,  cos0) = ( 0, 0, 1) → +Z
     */
    private fun gridLoc(r: Int, c: Int): Location {
        // Right and forward are the board's axes in the horizontal plane. At yaw 90, right is (0,
        // -1) in x and z, which points toward -Z, and forward is (-1, 0), which points toward -X.
        val rad    = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(rad);  val rZ = -sin(rad)   // right 方向
        val fX = -sin(rad);  val fZ =  cos(rad)   // forward 方向
        return origin.clone().also {
            // Columns are offset from centre column 2, and rows from centre row 2 with the sign
            // reversed so that row 0 lies forward; at yaw 0, (0, 0) is the origin plus 1.9 on x
            // and 1.9 on z, and (2, 2) is the origin itself.
            it.x += rX * (c - 2.0) * STEP + fX * (2.0 - r) * STEP
            it.z += rZ * (c - 2.0) * STEP + fZ * (2.0 - r) * STEP
        }
    }

    /**
     * Uses the same axes as gridLoc, but takes free offsets in blocks plus a vertical lift, for
     * the floating UI texts.
     */
    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(rad);  val rZ = -sin(rad)
        val fX = -sin(rad);  val fZ =  cos(rad)
        return origin.clone().also {
            it.x += rX * right + fX * fwd
            it.z += rZ * right + fZ * fwd
            it.y += up
        }
    }

    /** 格子マス(0,0) のエンティティが消えたか */
    fun isBaseDead(): Boolean {
        // Only cell (0, 0) is checked, as the sign for the whole board; a null reference, never
        // spawned or already removed, counts as dead.
        val block = cellBlocks[0][0] ?: return true
        return !block.isValid || block.isDead
    }

    companion object {
        /**
         * Identity rotation shared by every Transformation built in this class.
         */
        private val ID_QUAT      = Quaternionf()
        private val BLOCK_OFFSET   = Vector3f(-0.425f, 0.0f, -0.425f)
        /**
         * Plates measure 0.85 × 0.14 × 0.85; with STEP at 0.95 this leaves a 0.1 gap between
         * neighbouring plates.
         */
        private val BLOCK_SCALE    = Vector3f(BLOCK_S, BLOCK_H.toFloat(), BLOCK_S)  // 薄い板型
        private val TEXT_SCALE     = Vector3f(0.8f, 0.8f, 0.01f)
        private val UI_SCALE       = Vector3f(0.6f, 0.6f, 0.01f)
        private val RANKING_SCALE  = Vector3f(0.55f, 0.55f, 0.01f)
        /**
         * Block light and sky light are both 15, so the displays look lit whatever the
         * surroundings.
         */
        private val FULL_BRIGHT = Display.Brightness(15, 15)
        private val TRANSPARENT = Color.fromARGB(0)
        /** マス間隔 */
        const val STEP    = 0.95
        /**
         * Used both as the plate's y scale and as the base height for placing texts above the
         * plate top.
         */
        const val BLOCK_H = 0.14      // 板の厚み
        private const val BLOCK_S = 0.85f     // 板の横幅
    }
}
