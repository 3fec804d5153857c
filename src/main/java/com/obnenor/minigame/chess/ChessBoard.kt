/*
 * Builds a chess board in the world out of display entities placed around a fixed origin and yaw:
 * one block-display base, 64 block-display tiles, text-display glyphs for the pieces, and four
 * text panels (title, status, controls, ranking). spawnIdle creates the entities and stores them
 * in the fields, and every later call works on those stored references. update makes the piece
 * entities and tile materials match a ChessLogic board. updateWaitingStatus and showResult only
 * rewrite panel text. remove despawns everything and clears the fields. isBaseDead lets a caller
 * notice that the base entity has gone, so the board can be rebuilt.
 */
package com.obnenor.minigame.chess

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
import kotlin.math.cos
import kotlin.math.sin

/**
 * origin is the board centre on the base's bottom face, and boardYaw sets the direction that rows
 * and columns run in. holoConfig styles only the text panels, not the piece glyphs.
 */
class ChessBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig()
) {

    companion object {
        /**
         * Eight squares of 0.5 blocks each make a 4-block grid. The 4.5-block base therefore
         * leaves a 0.25-block rim on each side.
         */
        const val SIZE = 8
        const val STEP = 0.5

        /**
         * One identity quaternion is shared by every Transformation built here, so mutating it
         * would change the rotation of every later display.
         */
        private val ID_QUAT = Quaternionf()
        /**
         * Block and sky light are fixed at 15, so the displays look the same by day, by night and
         * in shade.
         */
        private val FULL_BRIGHT = Display.Brightness(15, 15)

        // ── 尺寸常量（方块单位）────────────────────────────────
        private const val BASE_W = 4.5f // 底板尺寸承载 8x8 加边沿
        private const val BASE_H = 0.05f
        private val BASE_SCALE = Vector3f(BASE_W, BASE_H, BASE_W)
        /**
         * A block display grows from its corner. Shifting it by -2.25 on x and z centres the base
         * on origin.
         */
        private val BASE_OFFSET = Vector3f(-BASE_W / 2f, 0f, -BASE_W / 2f)

        /**
         * Tiles are exactly one STEP wide, so neighbouring tiles meet with no gap.
         */
        private const val TILE_S = STEP.toFloat() // 格子尺寸
        private const val TILE_H = 0.005f
        private val TILE_SCALE = Vector3f(TILE_S, TILE_H, TILE_S)
        /**
         * Each tile is centred on its grid point and lifted by BASE_H, so it sits on top of the
         * 0.05-block base.
         */
        private val TILE_OFFSET = Vector3f(-TILE_S / 2f, BASE_H, -TILE_S / 2f)

        private val UI_SCALE = Vector3f(0.6f, 0.6f, 0.01f)
        private val RANKING_SCALE = Vector3f(0.55f, 0.55f, 0.01f)

        /**
         * The glyph is scaled to 1.4 on x and y, so it covers most of a 0.5 square. z stays thin
         * because the text is laid flat.
         */
        private val PIECE_SCALE = Vector3f(STEP.toFloat() * 2.8f, STEP.toFloat() * 2.8f, 0.01f)
    }

    // ── Entity 引用 ─────────────────────────────────────────
    private var boardBase: BlockDisplay? = null
    /**
     * Both grids are indexed [row][col], the same way as logic.board, and null means that no
     * entity is held for that square.
     */
    private val cellTiles: Array<Array<BlockDisplay?>> = Array(SIZE) { arrayOfNulls(SIZE) }
    private val cellPieces: Array<Array<TextDisplay?>> = Array(SIZE) { arrayOfNulls(SIZE) }
        
    private var titleDisplay  : TextDisplay? = null
    private var statusDisplay : TextDisplay? = null
    private var ctrlDisplay   : TextDisplay? = null
    private var rankingDisplay: TextDisplay? = null

    // ════════════════════════════════════════════════════════
    //  生成空闲待机状态棋盘
    // ════════════════════════════════════════════════════════
    fun spawnIdle(
        logic       : ChessLogic = ChessLogic(),
        rankEntries : List<ChessLeaderboard.Entry> = emptyList(),
        spawnPieces : Boolean = true
    ) {
        // If the world is unloaded, nothing is spawned and every field stays null. Later calls
        // then skip or, in spawnActive, fail on !!.
        val w = origin.world ?: return

        // 底座（深色木板）
        boardBase = (w.spawnEntity(origin, EntityType.BLOCK_DISPLAY) as BlockDisplay)
            .let { MinigamePlugin.applyAntiDespawn(it) }
            .apply {
                block        = Material.DARK_OAK_PLANKS.createBlockData()
                transformation = Transformation(BASE_OFFSET, ID_QUAT, BASE_SCALE, ID_QUAT)
                brightness   = FULL_BRIGHT
            }



        // 格子（桦木木板与云杉木板交错）
        for (r in 0 until SIZE) for (c in 0 until SIZE) {
            val loc = gridLoc(r, c)
            // Even row+col squares are birch. For example, (0,0) is birch, and (0,1) and (1,0) are
            // spruce.
            val mat = if ((r + c) % 2 == 0) Material.BIRCH_PLANKS else Material.SPRUCE_PLANKS
            cellTiles[r][c] = (w.spawnEntity(loc, EntityType.BLOCK_DISPLAY) as BlockDisplay)
                .let { MinigamePlugin.applyAntiDespawn(it) }
                .apply {
                    block        = mat.createBlockData()
                    transformation = Transformation(TILE_OFFSET, ID_QUAT, TILE_SCALE, ID_QUAT)
                    brightness   = FULL_BRIGHT
                    // The display is turned to the board yaw so that its square lines up with the
                    // rotated grid axes.
                    setRotation(boardYaw, 0f)
                }
        }

        // 棋子
        if (spawnPieces) {
            for (r in 0 until SIZE) for (c in 0 until SIZE) {
                val piece = logic.board[r][c]
                // Empty squares keep a null entry, and update spawns a glyph there later if a
                // piece arrives.
                if (piece.color == PieceColor.NONE) continue

                val symbol   = pieceSymbol(piece.type)
                // Both sides use the same filled glyphs, so only this light or dark tint tells
                // white from black.
                val colorHex = if (piece.color == PieceColor.WHITE) "#ECEFF1" else "#303030"
                val compText = Component.text(symbol).color(TextColor.fromHexString(colorHex)!!)
                val loc = gridLoc(r, c)
                adjustPieceLocation(loc, piece.color)
                cellPieces[r][c] = spawnPieceText(w, loc, compText)
            }
        }

        // UI 面板
        val nearFwd = -STEP * 6.5
        titleDisplay = spawnText(w, uiLoc(0.0, nearFwd, 2.8),
            Component.text(LangManager.raw("chess.hologram_title")).color(TextColor.color(0xFFAB91)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false))
        statusDisplay = spawnText(w, uiLoc(0.0, nearFwd, 2.4),
            Component.text(LangManager.raw("chess.hologram_status_idle")).color(TextColor.color(0xA0D0FF)))
        ctrlDisplay   = spawnText(w, uiLoc(0.0, nearFwd, 2.0),
            Component.text(LangManager.raw("chess.hologram_ctrl_idle")).color(TextColor.color(0xB0BEC5)))

        // 排行面板：放在右侧
        spawnRankingPanel(w, rankEntries)
    }

    // ════════════════════════════════════════════════════════
    //  生成开局状态棋盘
    // ════════════════════════════════════════════════════════
    fun spawnActive(player1Name: String, player2Name: String, seconds: Int, rankEntries: List<ChessLeaderboard.Entry> = emptyList()) {
        // An empty ChessLogic and spawnPieces=false give tiles and panels with no glyphs. The
        // first update call spawns the glyphs.
        spawnIdle(ChessLogic(), rankEntries, false)
        // Names may carry legacy section-sign colour codes. They are parsed into components, and
        // the player colour and bold style are then set on the root.
        val p1Label = LegacyComponentSerializer.legacySection().deserialize(player1Name)
            .color(TextColor.color(0xA5D6A7)).decorate(TextDecoration.BOLD)
        val p2Label = LegacyComponentSerializer.legacySection().deserialize(player2Name)
            .color(TextColor.color(0xF48FB1)).decorate(TextDecoration.BOLD)
        // The !! relies on spawnIdle having filled the panels, which it does not do when the world
        // is null.
        titleDisplay!!.applyText(Component.text(LangManager.raw("chess.hologram_active_title")).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD))
        statusDisplay!!.applyText(vsLabelComp(p1Label, p2Label))
        ctrlDisplay!!.applyText(LangManager.msg("chess.hologram_start_turn", "%seconds%" to seconds.toString()).color(TextColor.color(0xFFF59D)))
    }

    // ════════════════════════════════════════════════════════
    //  更新棋局状态
    // ════════════════════════════════════════════════════════
    fun update(
        logic   : ChessLogic,
        seconds : Int,
        p1Name  : String,
        p2Name  : String,
        selectedRow : Int?,
        selectedCol : Int?
    ) {
        val w = origin.world ?: return

        // Entities belong to squares, not pieces. In a move such as (6,4)→(4,4), the source entity
        // is removed and the destination either gets a new glyph or has its existing one re-texted
        // and re-oriented.
        for (r in 0 until SIZE) for (c in 0 until SIZE) {
            val piece = logic.board[r][c]
            val entity = cellPieces[r][c]

            if (piece.color == PieceColor.NONE) {
                entity?.remove()
                cellPieces[r][c] = null
                continue
            }

            val symbol   = pieceSymbol(piece.type)
            val colorHex = if (piece.color == PieceColor.WHITE) "#ECEFF1" else "#303030"
            val isSel    = (selectedRow == r && selectedCol == c)
            val compText = Component.text(symbol).color(TextColor.fromHexString(colorHex)!!)
            val loc = gridLoc(r, c)
            adjustPieceLocation(loc, piece.color)

            if (entity == null) {
                // Glowing marks the selected piece, and the else branch clears the glow when the
                // selection moves on.
                spawnPieceText(w, loc, compText).apply { isGlowing = isSel }.also { cellPieces[r][c] = it }
            } else {
                // Teleporting reapplies the yaw from adjustPieceLocation, so after a capture the
                // glyph turns to face the new owner.
                entity.teleport(loc)
                entity.text(compText)
                entity.isGlowing = isSel
            }
        }

        // 格子高亮调整
        for (r in 0 until SIZE) for (c in 0 until SIZE) {
            val isSel   = (selectedRow == r && selectedCol == c)
            // With a selection, isValidMove is asked once for every one of the 64 squares, using
            // the selection as the source. Without a selection, no square is marked valid.
            val isValid = if (selectedRow != null && selectedCol != null)
                logic.isValidMove(selectedRow, selectedCol, r, c) else false

            // Yellow for the selected square wins over red for a legal target. All other squares
            // are reset to the checkerboard, which clears the highlights from the previous call.
            val mat = when {
                isSel   -> Material.YELLOW_CONCRETE
                isValid -> Material.RED_CONCRETE
                (r + c) % 2 == 0 -> Material.BIRCH_PLANKS
                else -> Material.SPRUCE_PLANKS
            }
            cellTiles[r][c]?.block = mat.createBlockData()
        }

        // Once the game is over, the panels are left alone, so text written by showResult is not
        // overwritten.
        if (!logic.isGameOver && statusDisplay != null && ctrlDisplay != null) {
            // White's turn is shown with p1's name and colour, and black's turn with p2's.
            val turnName = if (logic.currentTurn == PieceColor.WHITE) p1Name else p2Name
            val turnColor = if (logic.currentTurn == PieceColor.WHITE) "#A5D6A7" else "#F48FB1"
            val turnCompText = LegacyComponentSerializer.legacySection().deserialize(turnName)
                .color(TextColor.fromHexString(turnColor)!!).decorate(TextDecoration.BOLD)
            val p1Lbl = LegacyComponentSerializer.legacySection().deserialize(p1Name).color(TextColor.color(0xA5D6A7))
            val p2Lbl = LegacyComponentSerializer.legacySection().deserialize(p2Name).color(TextColor.color(0xF48FB1))
            statusDisplay!!.applyText(vsLabelComp(p1Lbl, p2Lbl))
            ctrlDisplay!!.applyText(
                LangManager.msgWithComponents("chess.hologram_turn_info", mapOf("%name%" to turnCompText),
                    "%seconds%" to seconds.toString(), "%turn%" to if (logic.currentTurn == PieceColor.WHITE) LangManager.raw("chess.color_label_white") else LangManager.raw("chess.color_label_black"))
            )
        }
    }

    /**
     * A null name means nobody is waiting. Before spawnIdle has run, the method does nothing.
     */
    fun updateWaitingStatus(waitingPlayerName: String?) {
        if (statusDisplay == null || ctrlDisplay == null) return
        if (waitingPlayerName == null) {
            statusDisplay!!.applyText(Component.text(LangManager.raw("chess.hologram_waiting_prompt")).color(TextColor.color(0xA0D0FF)))
            ctrlDisplay!!.applyText(Component.text(LangManager.raw("chess.hologram_waiting_none")).color(TextColor.color(0xB0BEC5)))
        } else {
            val statusText = LangManager.msgWithComponents("chess.hologram_waiting_status",
                mapOf("%name%" to LegacyComponentSerializer.legacySection().deserialize(waitingPlayerName).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD)))
            statusDisplay!!.applyText(statusText)
            ctrlDisplay!!.applyText(Component.text(LangManager.raw("chess.hologram_waiting_join_hint")).color(TextColor.color(0xA5D6A7)))
        }
    }

    fun showResult(winnerColor: PieceColor, winnerName: String, p1Name: String, p2Name: String) {
        // The result is written only if all three panels exist, so the board is never left half
        // updated.
        if (titleDisplay == null || statusDisplay == null || ctrlDisplay == null) return
        titleDisplay?.applyText(Component.text(LangManager.raw("chess.hologram_result_title")).color(TextColor.color(0xEF9A9A)).decorate(TextDecoration.BOLD))
        val p1Lbl = LegacyComponentSerializer.legacySection().deserialize(p1Name).color(TextColor.color(0xA5D6A7))
        val p2Lbl = LegacyComponentSerializer.legacySection().deserialize(p2Name).color(TextColor.color(0xF48FB1))
        statusDisplay?.applyText(vsLabelComp(p1Lbl, p2Lbl))
        // Any colour other than WHITE or BLACK, for example NONE, is shown as a draw.
        val resultText = when (winnerColor) {
            PieceColor.WHITE -> LangManager.msgWithComponents("chess.hologram_result_win_white",
                mapOf("%winner%" to LegacyComponentSerializer.legacySection().deserialize(winnerName).color(TextColor.color(0xA5D6A7)).decorate(TextDecoration.BOLD)))
            PieceColor.BLACK -> LangManager.msgWithComponents("chess.hologram_result_win_black",
                mapOf("%winner%" to LegacyComponentSerializer.legacySection().deserialize(winnerName).color(TextColor.color(0xF48FB1)).decorate(TextDecoration.BOLD)))
            else -> Component.text(LangManager.raw("chess.hologram_draw")).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD)
        }
        ctrlDisplay?.applyText(resultText)
    }

    /**
     * Every reference is nulled after removal, so a second call finds nothing to remove and
     * isBaseDead then returns true.
     */
    fun remove() {
        boardBase?.remove()
        boardBase = null
        for (r in 0 until SIZE) for (c in 0 until SIZE) {
            cellTiles[r][c]?.remove()
            cellTiles[r][c] = null
            cellPieces[r][c]?.remove()
            cellPieces[r][c] = null
        }
        titleDisplay?.remove();  titleDisplay = null
        statusDisplay?.remove(); statusDisplay = null
        ctrlDisplay?.remove();   ctrlDisplay = null
        rankingDisplay?.remove(); rankingDisplay = null
    }

    /**
     * Returns true when the base was never spawned, has been removed here, or the entity is no
     * longer valid or is dead, for example after being killed.
     */
    fun isBaseDead(): Boolean {
        val base = boardBase ?: return true
        return !base.isValid || base.isDead
    }

    fun updateRanking(rankEntries: List<ChessLeaderboard.Entry>) {
        rankingDisplay?.applyText(rankingComp(rankEntries))
    }

    /** 排行面板：固定渲染 top5 */
    private fun spawnRankingPanel(w: World, rankEntries: List<ChessLeaderboard.Entry>) {
        val nearFwd = -STEP * 6.5
        // Column c sits (c-3.5)*0.5 along the right vector, so column 7 is at +1.75. An offset of
        // 3.0 puts the left-aligned ranking panel beyond the board's column-7 edge, level with the
        // middle panel at 2.4.
        val rightOfs = 3.0
        rankingDisplay = spawnText(w, uiLoc(rightOfs, nearFwd, 2.4), rankingComp(rankEntries), scale = RANKING_SCALE, alignment = TextDisplay.TextAlignment.LEFT)
    }

    private fun vsLabelComp(p1Lbl: Component, p2Lbl: Component): Component {
        return LangManager.msgWithComponents("chess.hologram_vs_label", mapOf("%white%" to p1Lbl, "%black%" to p2Lbl))
    }

    private fun rankingComp(rankEntries: List<ChessLeaderboard.Entry>): Component {
        // There are colours for ranks 1–4. Rank 5 falls through to the getOrElse default, which
        // matches the fourth colour.
        val medalColors = listOf(TextColor.color(0xFFD54F), TextColor.color(0xB0BEC5), TextColor.color(0xFFAB91), TextColor.color(0x90A4AE))
        var comp = Component.text(LangManager.raw("chess.ranking_title")).color(TextColor.color(0xB2DFDB)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        // The panel always has five lines. Entries past the fifth are ignored, and missing ones
        // are filled with a numbered placeholder line.
        for (i in 0 until 5) {
            if (i >= rankEntries.size) {
                comp = comp.append(Component.newline()).append(LangManager.msg("chess.ranking_unregistered", "%rank%" to (i + 1).toString()).color(TextColor.color(0x78909C)).decoration(TextDecoration.ITALIC, false))
            } else {
                val e = rankEntries[i]
                val rankStr = LangManager.msg("chess.ranking_entry_rank", "%rank%" to (i + 1).toString())
                    .color(medalColors.getOrElse(i) { TextColor.color(0x90A4AE) }).decoration(TextDecoration.ITALIC, false)
                val nameComp = LegacyComponentSerializer.legacySection().deserialize(e.name).decoration(TextDecoration.ITALIC, false)
                val winsComp = LangManager.msg("chess.ranking_entry_wins", "%wins%" to e.wins.toString())
                    .color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
                comp = comp.append(Component.newline()).append(rankStr)
                comp = comp.append(nameComp)
                comp = comp.append(winsComp)
            }
        }
        return comp
    }

    // ════════════════════════════════════════════════════════
    //  坐标计算 & 生成助手
    // ════════════════════════════════════════════════════════
    fun gridLoc(r: Int, c: Int): Location {
        // (rX,rZ) is the horizontal unit vector at right angles to the yaw's facing, and (fX,fZ)
        // is the facing itself. At yaw 0 these are (-1,0) and (0,1), so (0,0) lands at +1.75,+1.75
        // and (7,7) at -1.75,-1.75. The centre of the board falls between rows and columns 3 and
        // 4, at the origin's height.
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(rad); val rZ = -sin(rad)
        val fX = -sin(rad); val fZ =  cos(rad)
        val loc = origin.clone()
        loc.x += rX * (c - 3.5) * STEP + fX * (3.5 - r) * STEP
        loc.z += rZ * (c - 3.5) * STEP + fZ * (3.5 - r) * STEP
        return loc
    }

    /**
     * This uses the same basis as gridLoc, but with free offsets in blocks and an added height.
     */
    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX = -cos(rad); val rZ = -sin(rad)
        val fX = -sin(rad); val fZ =  cos(rad)
        val loc = origin.clone()
        loc.x += rX * right + fX * fwd
        loc.z += rZ * right + fZ * fwd
        loc.y += up
        return loc
    }

    /**
     * The config's bold setting is applied to the root after the caller's own styling. With bold
     * off, it even removes the BOLD given to the title.
     */
    private fun Component.applyHoloBold(): Component =
        if (holoConfig.bold) decorate(TextDecoration.BOLD)
        else decoration(TextDecoration.BOLD, TextDecoration.State.FALSE)

    private fun spawnText(w: World, loc: Location, comp: Component, scale: Vector3f = UI_SCALE, alignment: TextDisplay.TextAlignment = TextDisplay.TextAlignment.CENTER): TextDisplay {
        // For example, boardYaw 350 plus rotateYaw 20 gives 370 % 360 = 10.
        val yaw   = (boardYaw + holoConfig.rotateYaw) % 360f
        val pitch = holoConfig.rotatePitch
        val l = loc.clone().also { it.yaw = yaw; it.pitch = pitch }
        return (w.spawnEntity(l, EntityType.TEXT_DISPLAY) as TextDisplay)
            .let { MinigamePlugin.applyAntiDespawn(it) }
            .apply {
                this.alignment      = alignment
                lineWidth           = 400
                billboard           = holoConfig.billboard
                // A config background with alpha 0 means the game's default background, not full
                // transparency.
                if (holoConfig.backgroundColor.alpha == 0) {
                    this.isDefaultBackground = true
                } else {
                    this.isDefaultBackground = false
                    this.backgroundColor = holoConfig.backgroundColor
                }
                isShadowed          = holoConfig.textShadow
                brightness          = FULL_BRIGHT
                // The per-panel base scale is multiplied by the config scale. For example, UI x
                // 0.6 * 1.5 gives 0.9.
                transformation      = Transformation(
                    Vector3f(0f, 0f, 0f),
                    ID_QUAT,
                    Vector3f(scale.x * holoConfig.scale, scale.y * holoConfig.scale, scale.z * holoConfig.scale),
                    ID_QUAT
                )
                text(comp.applyHoloBold())
            }
    }

    private fun spawnPieceText(w: World, loc: Location, comp: TextComponent): TextDisplay {
        return (w.spawnEntity(loc, EntityType.TEXT_DISPLAY) as TextDisplay)
            .let { MinigamePlugin.applyAntiDespawn(it) }
            .apply {
                alignment           = TextDisplay.TextAlignment.CENTER
                // FIXED keeps the yaw and pitch set by adjustPieceLocation, so the glyph stays
                // flat instead of turning toward viewers.
                billboard           = Display.Billboard.FIXED
                isDefaultBackground = false
                // ARGB all zero gives a fully transparent background, so only the glyph shows over
                // the tile.
                backgroundColor     = Color.fromARGB(0, 0, 0, 0)
                isShadowed          = false
                brightness          = FULL_BRIGHT
                transformation      = Transformation(Vector3f(0f,0f,0f), ID_QUAT, PIECE_SCALE, ID_QUAT)
                text(comp)
            }
    }

    private fun adjustPieceLocation(loc: Location, color: PieceColor) {
        // The base top at 0.05 plus the tile at 0.005 is 0.055, so the glyph floats 0.01 above the
        // tile surface.
        loc.y += 0.065f
        // White glyphs are turned 180° from the board yaw so that each side reads its own pieces
        // upright. Pitch -90 lays the text flat, facing up.
        loc.yaw = if (color == PieceColor.WHITE) (boardYaw + 180f) % 360f else boardYaw
        loc.pitch = -90f
    }

    private fun TextDisplay.applyText(comp: Component) {
        text(comp.applyHoloBold())
    }

    /**
     * A type not listed here yields an empty string, so an invisible glyph entity is still spawned
     * for that square.
     */
    private fun pieceSymbol(type: PieceType): String = when (type) {
        PieceType.KING   -> "♚"
        PieceType.QUEEN  -> "♛"
        PieceType.ROOK   -> "♜"
        PieceType.BISHOP -> "♝"
        PieceType.KNIGHT -> "♞"
        PieceType.PAWN   -> "♟"
        else -> ""
    }
}
