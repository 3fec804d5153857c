/*
 * Builds and updates a rock-paper-scissors board from one flat concrete BlockDisplay and three
 * stacked TextDisplays for title, status and control prompt. spawnIdle, or spawnActive which calls
 * it, must run first; every update method returns early while the display it needs is null, so
 * calls made before spawning or after remove change nothing. All text passes through applyText or
 * spawnText into applyHoloBold, so the hologram bold setting is applied the same way everywhere.
 * uiLoc turns board-local offsets into world positions from boardYaw, and spawnText gives each
 * text entity its facing and look from holoConfig.
 */
package com.obnenor.minigame.rps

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
 * RPS 棋盘：1.4m 基板 + 3 块全息文本（TextDisplay）
 *
 * 布局（相对 [origin] 的高度）：
 *   1.6 m  标题
 *   1.1 m  状态行
 *   0.6 m  操作提示
 *
 * 基板 BlockDisplay 是横向薄板（horizontal）。
 * 全部使用精确 transformation，无随机偏置。
 */
class RpsBoard(
    private val origin: Location,
    private val boardYaw: Float,
    private val holoConfig: HologramConfig = HologramConfig(),
) {

    /**
     * These fields stay null until spawnIdle fills them, and remove sets them back to null; the
     * null checks in the update methods depend on this.
     */
    private var boardBase:      BlockDisplay? = null
    private var titleDisplay:   TextDisplay?  = null
    private var statusDisplay:  TextDisplay?  = null
    private var ctrlDisplay:    TextDisplay?  = null   // 唯一操作提示

    companion object {
        /**
         * An identity rotation, used for both the left and right rotations of every Transformation
         * here, so nothing is rotated.
         */
        private val ID_QUAT = Quaternionf()
        /**
         * Block light 15 and sky light 15 keep the board and text lit whatever the light level
         * around them.
         */
        private val FULL_BRIGHT = Display.Brightness(15, 15)

        // 基板尺寸
        private const val BASE_S = 1.4f
        /**
         * The plate is 1.4 m square and 0.05 m thick.
         */
        private const val BASE_H = 0.05f
        private val BASE_SCALE  = Vector3f(BASE_S, BASE_H, BASE_S)
        /**
         * A block display draws from its minimum corner, so shifting X and Z by -0.7 centres the
         * plate on origin, from -0.7 to +0.7. Without this shift it would cover 0 to 1.4 in +X and
         * +Z.
         */
        private val BASE_OFFSET = Vector3f(-BASE_S / 2f, 0f, -BASE_S / 2f)
        // TextDisplay 0.6×0.6 平面缩放
        private val UI_SCALE = Vector3f(0.6f, 0.6f, 0.01f)
    }

    // ────────────────────── 生成 ──────────────────────

    fun spawnIdle() {
        // With no world, nothing spawns and every field stays null, so later updates do nothing.
        val world = origin.world ?: return
        // 基板
        boardBase = MinigamePlugin.applyAntiDespawn(world.spawnEntity(origin, EntityType.BLOCK_DISPLAY) as BlockDisplay).apply {
            block          = Material.LIGHT_GRAY_CONCRETE.createBlockData()
            transformation = Transformation(BASE_OFFSET, ID_QUAT, BASE_SCALE, ID_QUAT)
            brightness     = FULL_BRIGHT
        }

        // 标题
        titleDisplay = spawnText(
            world, uiLoc(0.0, 0.0, 1.6),
            Component.text(LangManager.raw("rps.hologram_title"))
                .color(TextColor.color(0xFFB7B2)).decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false)
        )
        // 状态行（空闲 / X VS Y）
        statusDisplay = spawnText(
            world, uiLoc(0.0, 0.0, 1.1),
            Component.text(LangManager.raw("rps.hologram_wait_idle_status")).color(TextColor.color(0xA0D0FF)).decoration(TextDecoration.ITALIC, false)
        )
        // 唯一操作提示（默认空闲文本）
        ctrlDisplay = spawnText(
            world, uiLoc(0.0, 0.0, 0.6),
            Component.text(LangManager.raw("rps.hologram_wait_idle_ctrl")).color(TextColor.color(0xB0BEC5)).decoration(TextDecoration.ITALIC, false)
        )
    }

    /**
     * A null waitingName restores the idle texts. Otherwise, whether wagerText is null decides
     * which control prompt is shown.
     */
    fun updateQueueStatus(waitingName: String?, wagerText: String?) {
        if (statusDisplay == null || ctrlDisplay == null) return
        if (waitingName == null) {
            applyText(statusDisplay!!, Component.text(LangManager.raw("rps.hologram_wait_idle_status")).color(TextColor.color(0xA0D0FF)).decoration(TextDecoration.ITALIC, false))
            applyText(ctrlDisplay!!, Component.text(LangManager.raw("rps.hologram_wait_idle_ctrl")).color(TextColor.color(0xB0BEC5)).decoration(TextDecoration.ITALIC, false))
        } else {
            // The name is read as legacy section-sign text, so colour codes inside it render, and
            // italics are forced off.
            val nameComp = LegacyComponentSerializer.legacySection().deserialize(waitingName).decoration(TextDecoration.ITALIC, false)
            var status = Component.text(LangManager.raw("rps.hologram_wait_active_prefix")).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD)
                .append(nameComp)
            // For example, wagerText "100" appends " (100)" in grey after the name.
            if (wagerText != null) status = status.append(Component.text(" (" + wagerText + ")").color(TextColor.color(0xB0BEC5)).decoration(TextDecoration.ITALIC, false))
            applyText(statusDisplay!!, status)
            
            // A known wager selects the active prompt; a null wager selects the entering prompt.
            val ctrl = if (wagerText != null) {
                Component.text(LangManager.raw("rps.hologram_wait_active_ctrl")).color(TextColor.color(0xA5D6A7)).decoration(TextDecoration.ITALIC, false)
            } else {
                Component.text(LangManager.raw("rps.hologram_wait_entering_ctrl")).color(TextColor.color(0xB0BEC5)).decoration(TextDecoration.ITALIC, false)
            }
            applyText(ctrlDisplay!!, ctrl)
        }
    }

    fun spawnActive(p1Name: String, p2Name: String) {
        // This spawns fresh entities and then replaces the title and status at once, so the idle
        // texts are only momentary. The control line keeps the idle prompt.
        spawnIdle()
        applyText(titleDisplay!!,  Component.text(LangManager.raw("rps.hologram_active_title")).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD))
        applyText(statusDisplay!!, vsComp(p1Name, p2Name))
    }

    // ────────────────────── 状态更新 ──────────────────────

    fun updateChoosingStatus(aReady: Boolean, bReady: Boolean, seconds: Int, wagerAText: String, wagerBText: String) {
        // Only the control line changes; the title and status stay as they were.
        val display = ctrlDisplay ?: return
        // Each ready flag becomes "O" or "X". For example, aReady true and bReady false fill %a%
        // with O and %b% with X, and seconds 7 fills %seconds% with "7".
        val ctrl = LangManager.msg("rps.hologram_choose_ctrl", "%wager_a%" to wagerAText, "%wager_b%" to wagerBText, "%a%" to (if (aReady) "O" else "X"), "%b%" to (if (bReady) "O" else "X"), "%seconds%" to "$seconds").color(TextColor.color(0xB0BEC5))
        applyText(display, ctrl)
    }

    fun showCountdown(n: Int) {
        // The title shows the bare number, so n = 3 gives a bold yellow "3". The status line is
        // left unchanged.
        if (titleDisplay == null || ctrlDisplay == null) return
        applyText(titleDisplay!!,
            Component.text("$n").color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD))
        applyText(ctrlDisplay!!,
            Component.text(LangManager.raw("rps.hologram_countdown_ctrl")).color(TextColor.color(0xB0BEC5))
                .decoration(TextDecoration.ITALIC, false))
    }

    fun showDraw(choice: RpsChoice, seconds: Int) {
        val display = ctrlDisplay ?: return
        // The countdown left its last digit in the title; the new choosing round gets the title back.
        titleDisplay?.let { t -> applyText(t, Component.text(LangManager.raw("rps.hologram_active_title")).color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD)) }
        // choice.label fills %choice%, and the result is bold yellow, unlike the grey choosing
        // prompt.
        val draw = LangManager.msg("rps.hologram_draw", "%choice%" to choice.label, "%seconds%" to "$seconds").color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD)
        applyText(display, draw)
    }

    fun showResult(
        winnerName: String, loserName: String,
        winnerChoiceLabel: String, loserChoiceLabel: String,
        winnerTimeText: String, loserTimeText: String
    ) {
        // All three displays are needed, because this rewrites the title, the status and the
        // control line.
        if (titleDisplay == null || statusDisplay == null || ctrlDisplay == null) return
        applyText(titleDisplay!!,
            Component.text(LangManager.raw("rps.hologram_end_title")).color(TextColor.color(0xA5D6A7)).decorate(TextDecoration.BOLD))
        // The winner is shown green and the loser pink, the same colours vsComp uses for p1 and
        // p2.
        val winnerComp = LegacyComponentSerializer.legacySection().deserialize(winnerName).color(TextColor.color(0xA5D6A7)).decorate(TextDecoration.BOLD)
        val loserComp = LegacyComponentSerializer.legacySection().deserialize(loserName).color(TextColor.color(0xF48FB1)).decorate(TextDecoration.BOLD)
        applyText(statusDisplay!!,
            Component.text()
                .append(winnerComp)
                .append(Component.text(" (" + winnerChoiceLabel + ") ").color(TextColor.color(0xECEFF1)))
                .append(Component.text("VS ").color(TextColor.color(0x78909C)))
                .append(loserComp)
                .append(Component.text(" (" + loserChoiceLabel + ")").color(TextColor.color(0xECEFF1)))
                .build())
        // The two time texts are placed into the message unchanged.
        val resultCtrl = LangManager.msg("rps.hologram_result_ctrl", "%winner_time%" to winnerTimeText, "%loser_time%" to loserTimeText).color(TextColor.color(0xFFF59D))
        applyText(ctrlDisplay!!, resultCtrl)
    }

    /**
     * Only the title and status change; the control line keeps whatever it last showed.
     */
    fun showCancelled(reason: String) {
        if (titleDisplay == null || statusDisplay == null) return
        applyText(titleDisplay!!,
            Component.text(LangManager.raw("rps.hologram_cancel_title")).color(TextColor.color(0xEF9A9A)).decorate(TextDecoration.BOLD))
        applyText(statusDisplay!!,
            Component.text(reason).color(TextColor.color(0xECEFF1)))
    }

    /**
     * Each entity is removed and its field cleared, so a second call finds nulls and does nothing.
     */
    fun remove() {
        boardBase?.remove();     boardBase = null
        titleDisplay?.remove();  titleDisplay = null
        statusDisplay?.remove(); statusDisplay = null
        ctrlDisplay?.remove();   ctrlDisplay = null
    }

    /**
     * Returns true when the board was never spawned, was removed, or its base entity is invalid or
     * dead. The text displays are not checked.
     */
    fun isBaseDead(): Boolean {
        val e = boardBase ?: return true
        return !e.isValid || e.isDead
    }

    // ────────────────────── 内部工具 ──────────────────────

    /** 完整 Component "P1 VS P2" 供 spawnActive 使用 */
    private fun vsComp(p1Name: String, p2Name: String): Component {
        // Parsing the legacy codes first and then setting colour and bold on the root keeps any
        // colours inside the name, while the rest takes the given colour.
        val p1Label = LegacyComponentSerializer.legacySection().deserialize(p1Name).color(TextColor.color(0xA5D6A7)).decorate(TextDecoration.BOLD)
        val p2Label = LegacyComponentSerializer.legacySection().deserialize(p2Name).color(TextColor.color(0xF48FB1)).decorate(TextDecoration.BOLD)
        return Component.text()
            .append(p1Label)
            .append(Component.text(" VS ").color(TextColor.color(0xECEFF1)))
            .append(p2Label)
            .build()
    }

    /**
     * 把 UI 局部坐标 (right, fwd, up) 映射到世界坐标。
     * Minecraft yaw=0 朝 +Z, yaw=90 朝 -X; pitch 不引响。
     */
    private fun uiLoc(right: Double, fwd: Double, up: Double): Location {
        // At yaw 0, right is (-1, 0) and forward is (0, 1) in X and Z. At yaw 90, right is (0, -1)
        // and forward is (-1, 0). Every current caller passes right = 0 and fwd = 0, so only the
        // height offset moves the point.
        val rad = Math.toRadians(boardYaw.toDouble())
        val rX  = -cos(rad);  val rZ =  -sin(rad)  // right 单位向量
        val fX  = -sin(rad);  val fZ =   cos(rad)  // 指向玩家前
        // The origin is cloned so that the shared origin is never shifted.
        return origin.clone().also {
            it.x += rX * right + fX * fwd
            it.z += rZ * right + fZ * fwd
            it.y += up
        }
    }

    private fun spawnText(world: World, loc: Location, comp: Component): TextDisplay {
        val textLoc = loc.clone().apply {
            // The yaw is wrapped with %. For example, boardYaw 350 plus rotateYaw 20 gives 10.
            yaw   = (boardYaw + holoConfig.rotateYaw) % 360f
            pitch = holoConfig.rotatePitch
        }
        return MinigamePlugin.applyAntiDespawn(world.spawnEntity(textLoc, EntityType.TEXT_DISPLAY) as TextDisplay)
            .apply {
                alignment = TextDisplay.TextAlignment.CENTER
                // Line width is in pixels, and longer text wraps onto new lines.
                lineWidth = 400
                billboard = holoConfig.billboard
                // A fully transparent configured colour falls back to the default background
                // rather than hiding it.
                if (holoConfig.backgroundColor.alpha == 0) {
                    isDefaultBackground = true
                } else {
                    isDefaultBackground = false
                    backgroundColor = holoConfig.backgroundColor
                }
                isShadowed = holoConfig.textShadow
                brightness = FULL_BRIGHT
                // For example, holoConfig.scale 1.5 gives 0.9 × 0.9 × 0.015. The zero translation
                // keeps the text centred on the spawn point.
                val finalScale = org.joml.Vector3f(UI_SCALE.x * holoConfig.scale, UI_SCALE.y * holoConfig.scale, UI_SCALE.z * holoConfig.scale)
                transformation = Transformation(org.joml.Vector3f(), ID_QUAT, finalScale, ID_QUAT)
                text(applyHoloBold(comp))
            }
    }

    private fun applyText(e: TextDisplay, comp: Component) {
        e.text(applyHoloBold(comp))
    }

    /**
     * Bold is set on the root component only, so when bold is off, children that set BOLD
     * themselves, such as the player names in showResult and vsComp, stay bold.
     */
    private fun applyHoloBold(comp: Component): Component =
        if (holoConfig.bold) comp.decorate(net.kyori.adventure.text.format.TextDecoration.BOLD)
        else comp.decoration(net.kyori.adventure.text.format.TextDecoration.BOLD, TextDecoration.State.FALSE)
}
