package com.obnenor.minigame.rps

import com.obnenor.minigame.MinigamePlugin
import com.obnenor.minigame.lang.LangManager
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.Display
import org.bukkit.entity.EntityType
import org.bukkit.entity.ItemDisplay
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

/**
 * Physical RPS choice panel: three item displays (scissors / rock / paper) plus a
 * title and labels, aligned horizontally along the panel's yaw. Only [owner] can
 * pick a slot; the entities are hidden from one given player when spawned.
 */
class RpsChoicePanel(
    private val origin: Location,
    private val yaw: Float,
    val owner: Player
) {
    companion object {
        /**
         * Array order is the slot index used by spawn, slotLoc and getSlot, so reordering it swaps
         * which choice a hit submits.
         */
        val CHOICES = arrayOf(RpsChoice.SCISSORS, RpsChoice.ROCK, RpsChoice.PAPER)
        private const val STEP = 0.6
        private val ID_QUAT = Quaternionf()
        private val FULL_BRIGHT = Display.Brightness(15, 15)
        private val ITEM_SCALE = Vector3f(0.9f, 0.9f, 0.9f)
    }

    private val items = arrayOfNulls<ItemDisplay>(3)
    private val labels = arrayOfNulls<TextDisplay>(3)
    private var titleDisplay: TextDisplay? = null

    /** Spawn all panel entities and hide them from [hiddenFrom]. */
    fun spawn(plugin: Plugin, hiddenFrom: Player) {
        // Without a world nothing is spawned, and the arrays stay null.
        val w = origin.world ?: return
        // The title sits above the middle slot.
        val titleLoc = slotLoc(1).clone().apply { y += 0.9 }
        titleDisplay = spawnLabel(w, titleLoc, Component.text(LangManager.raw("rps.panel_title"))
            .color(TextColor.color(0xFFF59D)).decorate(TextDecoration.BOLD))

        for (i in 0..2) {
            val loc = slotLoc(i)
            // Item icon
            items[i] = MinigamePlugin.applyAntiDespawn(w.spawnEntity(loc, EntityType.ITEM_DISPLAY) as ItemDisplay).apply {
                setItemStack(ItemStack(materialFor(CHOICES[i])))
                transformation = Transformation(Vector3f(), ID_QUAT, ITEM_SCALE, ID_QUAT)
                brightness = FULL_BRIGHT
                billboard = Display.Billboard.CENTER
            }
            // Label below icon
            val labelLoc = loc.clone().apply { y -= 0.45 }
            labels[i] = spawnLabel(w, labelLoc, Component.text(CHOICES[i].label)
                .color(TextColor.color(0xECEFF1)).decorate(TextDecoration.BOLD))
        }

        // Hide every panel entity from the given player.
        (items.toList() + labels.toList() + titleDisplay)
            .filterNotNull()
            .forEach { e -> hiddenFrom.hideEntity(plugin, e) }
    }

    /** Returns the hit slot index (0..2) if [player] is aiming at a panel icon, else null. */
    fun getSlot(player: Player): Int? {
        // Only the owner can interact with the panel.
        if (player.uniqueId != owner.uniqueId) return null

        val eye = player.eyeLocation
        val dir = eye.direction

        val yawRad = Math.toRadians(yaw.toDouble())
        // Horizontal basis vectors of the panel derived from its yaw.
        val rx = -cos(yawRad); val rz = -sin(yawRad)  // right
        val fx = -sin(yawRad); val fz = cos(yawRad)   // forward (panel normal)

        // Intersect the view ray with the vertical plane through the panel origin.
        val denom = dir.x * fx + dir.z * fz
        // A ray almost parallel to the panel plane never meets it usefully, and dividing by a
        // near-zero denom would give huge t.
        if (abs(denom) < 0.0001) return null

        // eye.direction is a unit vector, so t is the distance in blocks to the panel plane. Hits
        // behind the eye or closer than 0.2 are rejected, as are hits beyond 8 blocks.
        val t = ((origin.x - eye.x) * fx + (origin.z - eye.z) * fz) / denom
        if (t < 0.2 || t > 8.0) return null

        val hitX = eye.x + dir.x * t
        val hitY = eye.y + dir.y * t
        val hitZ = eye.z + dir.z * t

        // Only a ±0.6 vertical band around the origin counts. Labels at -0.45 fall inside it, and
        // the title at +0.9 falls outside.
        if (abs(hitY - origin.y) > 0.6) return null

        val dx = hitX - origin.x; val dz = hitZ - origin.z
        // localRight=-0.6 → slot 0 (scissors); =0 → slot 1 (rock); =+0.6 → slot 2 (paper).
        val slot = (dx * rx + dz * rz) / STEP + 1.0
        return round(slot).toInt().takeIf { it in 0..2 }
    }

    fun remove() {
        titleDisplay?.remove(); titleDisplay = null
        // Nulling the references makes a repeated remove() a no-op.
        for (i in 0..2) { items[i]?.remove(); items[i] = null; labels[i]?.remove(); labels[i] = null }
    }

    /** Location of slot [i] (0=scissors, 1=rock, 2=paper) in world space, offset along the panel's right axis. */
    private fun slotLoc(i: Int): Location {
        val yawRad = Math.toRadians(yaw.toDouble())
        val rx = -cos(yawRad); val rz = -sin(yawRad)
        // Uses the same right axis as getSlot, so slot i maps back to index i. (i - 1) centres
        // slot 1 on the origin.
        return origin.clone().apply { x += rx * (i - 1) * STEP; z += rz * (i - 1) * STEP }
    }

    private fun spawnLabel(w: World, loc: Location, comp: Component): TextDisplay =
        MinigamePlugin.applyAntiDespawn(w.spawnEntity(loc.clone().apply { this.yaw = this@RpsChoicePanel.yaw }, EntityType.TEXT_DISPLAY) as TextDisplay).apply {
            alignment = TextDisplay.TextAlignment.CENTER
            billboard = Display.Billboard.CENTER
            isDefaultBackground = true
            brightness = FULL_BRIGHT
            transformation = Transformation(Vector3f(), ID_QUAT, Vector3f(0.4f, 0.4f, 0.01f), ID_QUAT)
            text(comp.decoration(TextDecoration.ITALIC, false))
        }

    private fun materialFor(choice: RpsChoice) = when (choice) {
        RpsChoice.SCISSORS -> Material.SHEARS
        RpsChoice.ROCK     -> Material.COBBLESTONE
        RpsChoice.PAPER    -> Material.PAPER
    }
}
