/*
 * Loads lang.yml from the plugin's data folder, copying the bundled file there when it is absent,
 * and turns its keys into chat components with placeholder substitution and colour codes. load
 * must run before lookups, or the empty configuration makes every key render as itself.
 */
package com.obnenor.minigame.lang

import com.obnenor.minigame.MinigamePlugin
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextReplacementConfig
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File

/**
 * 메시지 관리: lang.yml (데이터 폴더에 저장됨)
 */
object LangManager {
    private var lang: FileConfiguration = YamlConfiguration()

    fun load(plugin: MinigamePlugin) {
        val file = File(plugin.dataFolder, "lang.yml")
        // An existing file is never overwritten, so edits made on the server survive restarts.
        if (!file.exists()) plugin.saveResource("lang.yml", false)
        lang = YamlConfiguration.loadConfiguration(file)
    }

    /** The text as written; a missing key shows the key itself. */
    fun raw(key: String): String = lang.getString(key) ?: key

    /** Placeholders replaced, then & (or §) colour codes parsed. */
    fun msg(key: String, vararg placeholders: Pair<String, String>): Component {
        var text = raw(key)
        // Placeholders are plain substring replacements applied in argument order, so a value that
        // contains a later placeholder name is replaced again.
        for ((name, value) in placeholders) text = text.replace(name, value)
        return MinigamePlugin.parseColor(text.replace('§', '&'))
    }

    /**
     * Text placeholders are filled in first through msg; each component key is then matched
     * literally in the parsed result and swapped for its component.
     */
    fun msgWithComponents(key: String, components: Map<String, Component>, vararg placeholders: Pair<String, String>): Component {
        var result = msg(key, *placeholders)
        for ((name, component) in components) {
            result = result.replaceText(TextReplacementConfig.builder().matchLiteral(name).replacement(component).build())
        }
        return result
    }
}
