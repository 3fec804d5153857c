/*
 * Holds the display settings for a game's hologram text and builds them from a config section.
 * Each field falls back to the constructor default when its key is absent or unreadable, and a
 * null section yields all defaults.
 */
package com.obnenor.minigame.hologram

import org.bukkit.Color
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.entity.Display

/**
 * 홀로그램 설정: <game>.hologram 섹션 (setHologramProperty 가 저장하는 키)
 */
class HologramConfig(
    val scale: Float = 1.0f,
    val rotateYaw: Float = 0f,
    val rotatePitch: Float = 0f,
    val billboard: Display.Billboard = Display.Billboard.CENTER,
    // Alpha 0 selects the client's default background.
    val backgroundColor: Color = Color.fromARGB(0),
    val textShadow: Boolean = false,
    val bold: Boolean = false
) {
    companion object {
        /**
         * Billboard names are matched after uppercasing, so "center" works, and an unknown name
         * falls back to CENTER. The background is hex ARGB with an optional #, parsed as a Long so
         * that "#80000000" (2147483648) fits; it then becomes the Int -2147483648, whose alpha is
         * 0x80. Unparsable text keeps the transparent default.
         */
        fun fromConfig(section: ConfigurationSection?): HologramConfig {
            if (section == null) return HologramConfig()
            val default = HologramConfig()
            return HologramConfig(
                scale = section.getDouble("scale", default.scale.toDouble()).toFloat(),
                rotateYaw = section.getDouble("rotate", 0.0).toFloat(),
                rotatePitch = section.getDouble("rotatepitch", 0.0).toFloat(),
                billboard = section.getString("billboard")
                    ?.let { runCatching { Display.Billboard.valueOf(it.uppercase()) }.getOrNull() } ?: default.billboard,
                backgroundColor = section.getString("background")
                    ?.removePrefix("#")?.toLongOrNull(16)?.let { Color.fromARGB(it.toInt()) } ?: default.backgroundColor,
                textShadow = section.getBoolean("textshadow", default.textShadow),
                bold = section.getBoolean("bold", default.bold)
            )
        }
    }
}
